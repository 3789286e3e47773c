package com.jalnerel.onecut.home.view

internal class TimelineProgressRunnable(private val scroller: CustomEditScroller) : Runnable {
    override fun run() {
        // Reports nothing until an onDownListener is set.
        val listener = scroller.onDownListener ?: return
        listener.onSelectChanged(scroller.selectedIndex / scroller.frameSpan * scroller.defaultCount)
    }
}
