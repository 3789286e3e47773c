/*
 * Keeps MainActivity's playback controls in step with the player by handling each
 * MediaController.PlayerCallback event. Every handler reaches the UI through MainActivity's static
 * accessors with the activity held since construction, so the activity's views and controllers
 * must already be set up. Start and resume set one play/pause image, clear scroller selections and
 * mark a new selection. Pause and end set the other image and stop the scroller animation.
 * Progress events resynchronise a drifting scroller and refresh the time label.
 */
package com.jalnerel.onecut.home.ui

import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.export.model.TimeFormatter
import com.jalnerel.onecut.nativelib.media.MediaController
import com.picas.onecut.R

internal class PlayerListener constructor(private val activity: MainActivity) : MediaController.PlayerCallback {

    override fun onPlayCreated() {
        LogWriter.writeMessage("you1111")
        // Once the player is created, the activity rebuilds its tracks.
        MainActivity.refreshTracks(activity)
    }

    override fun onPlayStart() {
        LogWriter.writeTrace("you1111")
        MainActivity.getPlayOrPauseImage(activity).setImageResource(R.mipmap.ek)
        MainActivity.getVideoEditController(activity).editScroller.clearSelections()
        // The selection is set only while the player still reports playing, and it runs from the
        // current play time to the first value returned by getDuration().
        if (MainActivity.getOperatingTrackController(activity).mediaController.isPlaying) {
            MainActivity.getVideoEditController(activity).setSelectionRange(MainActivity.getOperatingTrackController(activity).mediaController.getCurrentTime(), MainActivity.getOperatingTrackController(activity).getDuration()[0])
        }
    }

    override fun onProgress(currentTime: Long, totalTime: Long) {
        StringBuilder("currentTime: ").append(currentTime).append(" duration: ").append(totalTime)
                .append("  isPlaying: ").append(MainActivity.getOperatingTrackController(activity).mediaController.isPlaying())
        LogWriter.writeTrace("onProgress")
        if (MainActivity.getOperatingTrackController(activity).mediaController.isPlaying()) {
            val editScroller = MainActivity.getVideoEditController(activity).editScroller
            if (editScroller.isAnimating()) {
                // Player time arrives in milliseconds but scaleValue is compared in seconds, so
                // 5300 ms gives 5.3. A scaleValue of 6.3 or more, or 4.3 or less, restarts the
                // animation from the player's time.
                val time = currentTime.toFloat() / 1000.0f
                // Resynchronise the scroller when it drifts more than a second from the player
                if (editScroller.scaleValue >= time + 1 || editScroller.scaleValue <= time - 1 ) {
                    StringBuilder("correctionTime ++++++++++ mCurrentScrollerTime: ").append(editScroller.scaleValue)
                            .append(" time: ").append(time)
                    LogWriter.writeTrace("correctionTime")
                    editScroller.cancelAnimation()
                    editScroller.animateTime(currentTime, totalTime)
                }
            }
        }

        // Integer division truncates to whole seconds, so 5300 ms is shown as 5.
        MainActivity.getPlayTimeView(activity).setText(TimeFormatter.format(currentTime / 1000L))
    }

    override fun onPlayPause(currentTime: Long) {
        LogWriter.writeTrace("you1111")
        MainActivity.getPlayOrPauseImage(activity).setImageResource(R.mipmap.el)
        MainActivity.getVideoEditController(activity).editScroller.cancelAnimation()
    }

    override fun onPlayResume() {
        LogWriter.writeTrace("you1111")
        MainActivity.getPlayOrPauseImage(activity).setImageResource(R.mipmap.ek)
        MainActivity.getVideoEditController(activity).editScroller.clearSelections()
        if (MainActivity.getOperatingTrackController(activity).mediaController.isPlaying) {
            MainActivity.getVideoEditController(activity).setSelectionRange(MainActivity.getOperatingTrackController(activity).mediaController.getCurrentTime(), MainActivity.getOperatingTrackController(activity).getDuration()[0])
        }
    }

    override fun onPlayEnd(reason: Int) {
        LogWriter.writeTrace("you1111")
        MainActivity.getPlayOrPauseImage(activity).setImageResource(R.mipmap.el)
        MainActivity.getVideoEditController(activity).editScroller.cancelAnimation()
        // The scroller rewinds only when the activity isn't paused. With offset 0 the scroll
        // offset is 0 at any zoom, so the scroller returns to its start.
        if (!MainActivity.isPaused(activity)) {
            // Move the scroller back to the beginning
            val editScroller = MainActivity.getVideoEditController(activity).editScroller
            val offset = 0.0f
            editScroller.scrollOffset = (editScroller.baseScale * editScroller.zoomProportion * offset).toInt()
            editScroller.scrollTo(editScroller.scrollOffset, 0)
            editScroller.alignTrackScroll()
        }
    }

    override fun onWindowChanged(newWidth: Int, newHeight: Int) {
        "newWidth: " + newWidth.toString()
        LogWriter.writeTrace("onWindowChanged")
        MainActivity.syncTracksOnWindowChange(activity)
    }

}
