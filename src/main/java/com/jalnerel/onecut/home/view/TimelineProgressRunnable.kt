/*
 * Converts the edit scroller's scroll offset into timeline units and hands the result to its
 * positionListener.
 */
package com.jalnerel.onecut.home.view

internal class TimelineProgressRunnable(private val scroller: CustomEditScroller) : Runnable {
    override fun run() {
        // Reports nothing until a positionListener is set.
        val listener = scroller.positionListener ?: return
        listener.onScrollPositionChanged(scroller.scrollOffset / scroller.baseScale * scroller.zoomProportion)
    }
}
