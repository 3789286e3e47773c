/*
 * Adds spacing around grid cells by column, splitting each gap between neighbouring cells so every
 * column ends up the same width.
 */
package com.jalnerel.onecut.filebrowser.ui.decoration

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Grid type RecycleView ,
 * item space
 * has spaces between item
 * is the margin top/bottom/left/right are equal
 */
class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        val position = parent.getChildAdapterPosition(view)

        val itemColumn = position % spanCount

        // With spanCount 2 and spacing 48, column 0 gets left 48 and right 24, and column 1 gets
        // left 24 and right 48, so the edges and the middle gap are all 48; only the first row
        // gets a top offset.
        if (includeEdge) {
            outRect.left = spacing - itemColumn * spacing / spanCount
            outRect.right = (itemColumn + 1) * spacing / spanCount

            if (position < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        } else {
            // Without edges the outer sides get 0, and only rows after the first get a top gap.
            outRect.left = itemColumn * spacing / spanCount
            outRect.right = spacing - (itemColumn + 1) * spacing / spanCount
            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }
}
