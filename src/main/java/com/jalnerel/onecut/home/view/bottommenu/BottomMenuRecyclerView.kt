/*
 * Sums horizontal scroll deltas into a running offset and passes it to a listener after every
 * scroll callback, so another view can follow the list's position.
 */
package com.jalnerel.onecut.home.view.bottommenu

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

class BottomMenuRecyclerView(context: Context, attrs: AttributeSet)
    : RecyclerView(context, attrs) {

    // Total horizontal scroll distance accumulated from scroll callbacks
    private var scrollX = 0

    var onTransitionScrollChangedListener: OnTransitionScrollChangedListener? = null

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        // Starts at 0, so scrolls of 30 then -10 leave 20.
        scrollX += dx
        onTransitionScrollChangedListener?.onTransitionScrolled(scrollX)
    }

    interface OnTransitionScrollChangedListener {
        fun onTransitionScrolled(scrollX: Int)
    }
}
