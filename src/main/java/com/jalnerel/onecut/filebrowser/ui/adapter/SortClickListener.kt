/*
 * Makes the tapped sort option the only selected one in the popup, redraws the list, then reports
 * the option index to the popup's listener.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import android.view.View

internal class SortClickListener(
        private val adapter: SortPopupAdapter,
        private val position: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        // Mark only the chosen sort option as selected.
        for (index in 0..adapter.items.size - 1) {
            adapter.items[index] = index == position;
        }
        adapter.notifyDataSetChanged()

        adapter.listener.onSortSelected(position);
    }

}
