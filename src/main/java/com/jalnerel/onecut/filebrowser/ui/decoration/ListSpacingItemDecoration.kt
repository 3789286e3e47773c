/*
 * Sets item offsets for a RecyclerView driven by a LinearLayoutManager, using the given spacing
 * between items and a fixed side margin of zero.
 */
package com.jalnerel.onecut.filebrowser.ui.decoration

import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.syretor.android.framework.util.dp2px
import com.jalnerel.onecut.OneCut

/**
 * List type RecycleView
 */
class ListSpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    private val margin = 0

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        // With no layout manager set, the offsets are left unchanged; any manager that is not a
        // LinearLayoutManager makes this cast throw.
        val layoutManager = parent.layoutManager as LinearLayoutManager?
        if (layoutManager != null) {

            if (layoutManager.orientation == LinearLayoutManager.VERTICAL) {

                // In vertical lists the last item also gets spacing below, every item gets spacing
                // above, and the first item's top is replaced by 24 dp.
                if (parent.getChildAdapterPosition(view) == layoutManager.itemCount - 1) {
                    outRect.bottom = spacing
                }

                outRect.top = spacing

                if (parent.getChildAdapterPosition(view) == 0) { //first item gets a larger top offset
                    outRect.top = OneCut.appContext.dp2px(24)
                }

                outRect.right = margin
                outRect.left = margin

            } else { //Horizontal
                // Horizontal lists put spacing above and below each item and no space at the
                // sides.
                if (parent.getChildAdapterPosition(view) == layoutManager.itemCount - 1) {
                    outRect.right = margin
                }


                outRect.top = spacing

                outRect.left = margin

                outRect.bottom = spacing
            }
        }
    }


}
