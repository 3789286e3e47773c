/*
 * Handles clicks on one tab. It reports the tab's type and bound position first, then marks only
 * that position selected and rebinds every tab so icons and colors update.
 */
package com.jalnerel.onecut.home.view.bottommenu.text

import android.view.View

internal class TextTabClickListener(
        private val adapter: TextTabAdapter,
        private val model: TextTabAdapter.TextModel,
        private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.onSelectTextListener?.onTextTabSelected(model.type, position)

        for ((index, m) in adapter.textModels.withIndex()) {
            m.isSelected = position == index
        }

        adapter.notifyDataSetChanged()
    }

}
