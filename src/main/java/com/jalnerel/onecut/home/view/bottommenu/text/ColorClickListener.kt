/*
 * Handles clicks on one color swatch. It reports the swatch's color and hex to the adapter's
 * listener, then marks only the position it was bound to as selected and rebinds every item so the
 * frame moves.
 */
package com.jalnerel.onecut.home.view.bottommenu.text

import android.view.View

internal class ColorClickListener(
        private val adapter: TextColorAdapter,
        private val model: TextColorAdapter.ColorModel,
        private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.onSelectTextColorListener?.onTextColorSelected(model.color, model.hex)

        for ((index, m) in adapter.colorModels.withIndex()) {
            m.isSelected = position == index
        }

        adapter.notifyDataSetChanged()
    }

}
