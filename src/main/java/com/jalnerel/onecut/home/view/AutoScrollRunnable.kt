/*
 * Runs one edge auto-scroll step, reading and writing all its state through the CustomEditScroller
 * fields. Near an edge it either moves the dragged item on the main or secondary track by
 * autoScrollSpeed, or sets scrollRange and passes it to moveTracks. It then scrolls the view by
 * the same speed, and calls startScrolling at the end of every run.
 */
package com.jalnerel.onecut.home.view

import com.syretor.android.framework.util2.LogWriter

// Keeps scrolling while the touch stays near the left or right edge of the scroller.
internal class AutoScrollRunnable(private val scroller: CustomEditScroller) : Runnable {
    /**
     * Runs one auto-scroll step. Only a touch within edgeInset of either side edge scrolls; elsewhere
     * only startScrolling is called.
     */
    override fun run() {
        "mMoveSpeed: " + scroller.autoScrollSpeed
        LogWriter.writeTagged("yousudu")
        // Left edge: with edgeInset 50, a touch at lastX 20 qualifies; with scrollOffset 300 and
        // speed 10 the view ends at scrollTo(290, 0).
        if (scroller.lastX <= scroller.edgeInset) {
            if (scroller.trackDragging) {
                // Indexes 0 and 1 place the main-track vertex at the new scroll position, and 2 to
                // 4 shift the secondary item by the negated speed. Any other index moves no item,
                // but the view still scrolls.
                when (scroller.secondaryTouchIndex) {
                    0, 1 -> scroller.mainTrack?.setVideoPassageVertex(scroller.pressSelectPosition, (scroller.scrollOffset - scroller.autoScrollSpeed).toFloat(), scroller.itemSpan.toFloat())
                    2, 3, 4 -> scroller.secondaryTrack?.moveAudioPosition(scroller.pressSelectPosition, (-scroller.autoScrollSpeed).toInt())
                }
            } else {
                // Measured from lastDragX, not the current scroll position.
                scroller.scrollRange = (scroller.lastDragX - scroller.autoScrollSpeed).toInt()
                "endXDistance - (mLastMoveX - x): " + (scroller.scrollOffset - (scroller.lastDragX - scroller.x))
                LogWriter.writeTagged("onScrollChanged")
                scroller.moveTracks(scroller.scrollRange)
            }
            scroller.scrollTo(scroller.scrollOffset - scroller.autoScrollSpeed.toInt(), 0)
        } else if (scroller.lastX >= scroller.screenWidth - scroller.edgeInset) {
            if (scroller.trackDragging) {
                when (scroller.secondaryTouchIndex) {
                    // Adding screenWidth places the vertex at the right edge of the visible area
                    // after the step.
                    0, 1 -> scroller.mainTrack?.setVideoPassageVertex(scroller.pressSelectPosition, (scroller.scrollOffset + scroller.autoScrollSpeed + scroller.screenWidth).toFloat(), scroller.itemSpan.toFloat())
                    2, 3, 4 -> scroller.secondaryTrack?.moveAudioPosition(scroller.pressSelectPosition, scroller.autoScrollSpeed.toInt())
                }
            } else {
                scroller.scrollRange = (scroller.lastDragX + scroller.autoScrollSpeed).toInt()
                "endXDistance + x - mLastMoveX: " + (scroller.scrollOffset + scroller.x - scroller.lastDragX)
                LogWriter.writeTagged("onScrollChanged")
                scroller.moveTracks(scroller.scrollRange)
            }
            scroller.scrollTo(scroller.scrollOffset + scroller.autoScrollSpeed.toInt(), 0)
        }
        scroller.startScrolling()
    }
}
