/*
 * Robolectric tests of the editor timeline. editorWith loads clips of the given lengths through
 * HomeKit and waits until each clip has a ThumbnailView strip and the player reports the summed
 * duration. Tests then check strip widths, offsets, scroll positions and zoom against pixel sizes
 * derived from zoomProportion. They scroll to drive the player and ruler, and simulate two-finger
 * pinches by dispatching synthetic MotionEvents to the edit scroller.
 */
package com.jalnerel.onecut.timeline

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.jalnerel.onecut.debug.TestMedia.waitUntil
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.home.utils.BitmapCacheUtils
import com.jalnerel.onecut.home.view.CustomEditScroller
import com.jalnerel.onecut.home.view.maintrack.video.ThumbnailView
import com.jalnerel.onecut.home.view.timer.CustomTimeScroller
import com.jalnerel.onecut.nativelib.media.VideoView
import com.jalnerel.onecut.utils.tumb.helper.thumbs.ThumbsHelper
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    /**
     * Set by editorWith, which every test calls first.
     */
    private lateinit var activity: MainActivity
    private val scroller get() = activity.findViewById<CustomEditScroller>(R.id.edit_scroller)
    private val player get() = activity.findViewById<VideoView>(R.id.video_view).mediaController
    private val ruler get() = activity.findViewById<CustomTimeScroller>(R.id.time_scroller)
    /**
     * Only the ThumbnailView children of R.id.fk, in child order, one per clip.
     */
    private val strips get() = activity.findViewById<ViewGroup>(R.id.fk).let { fk -> (0 until fk.childCount).map { fk.getChildAt(it) }.filterIsInstance<ThumbnailView>() }
    private fun dp(value: Float) = value * activity.resources.displayMetrics.density

    /** Pixels per second: 50dp thumbnails, zoom = thirtieths of a second per thumbnail. */
    private fun secondWidth() = dp(1500f) / scroller.zoomProportion

    private fun editorWith(vararg seconds: Int) {
        activity = HomeKit.editor()
        HomeKit.pick(activity, *seconds.mapIndexed { i, s -> HomeKit.video("clip$i.mp4", s) }.toTypedArray())
        // For clips of 2 and 3 s the player's first duration value must reach 5000 ms.
        waitUntil { strips.size == seconds.size && player.duration?.getOrNull(0) == seconds.sum() * 1000L }
        HomeKit.settle()
    }

    /** Two fingers from span `from` to span `to`, 60 ms apart (zoom steps are at most one per 50 ms). */
    private fun pinch(from: Float, to: Float) {
        // Pointer i gets id i and x = xs[i]; all pointers share y = 5.
        fun event(action: Int, vararg xs: Float): MotionEvent = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xs.size,
            Array(xs.size) { i -> MotionEvent.PointerProperties().also { it.id = i } },
            Array(xs.size) { i -> MotionEvent.PointerCoords().also { it.x = xs[i]; it.y = 5f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        scroller.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10f))
        // Shifting by 8 puts pointer index 1 in the action's index bits, so the second finger goes
        // down at distance from.
        scroller.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 10f, 10f + from))
        scroller.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10f, 10f + from))
        Thread.sleep(60)
        scroller.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10f, 10f + to))
        scroller.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl 8), 10f, 10f + to))
        scroller.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10f))
        waitUntil { true }
    }

    @Test
    fun addedVideosBecomeStripsWithThumbnailsAndARuler() {
        editorWith(2, 3)
        // Each strip is its seconds times secondWidth plus 48dp, e.g. 2 s at zoom 30 is 100dp +
        // 48dp = 148dp.
        assertEquals(listOf(2 * secondWidth() + dp(48f), 3 * secondWidth() + dp(48f)).map { it.toInt() }, strips.map { it.layoutParams.width })
        // Strip positions count seconds only, so the second strip starts 2 s in, without the first
        // strip's extra 48dp.
        assertEquals(2 * secondWidth(), strips[1].translationX, 1f)
        val frames = ThumbsHelper.urlToDir.keys.filter { it.endsWith("clip1.mp4") }.map { ThumbsHelper.urlToDir[it] }
        // Thumbnail bitmaps are cached under the clip's frame folder plus a frame index; this
        // waits for frame 3 of the second clip.
        waitUntil { frames.isNotEmpty() && BitmapCacheUtils.getBitmap(frames[0] + 3) != null }
        // 5 s of clips at 30 frames per second
        assertEquals(150L, ruler.timerView.totalDuration)
    }

    @Test
    fun scrollingSeeksThePlayerAndPlayingMovesTheTimeline() {
        editorWith(2, 3)
        // Scrolls to the pixel offset of 3.5 s.
        scroller.scrollTo((3.5f * secondWidth()).toInt(), 0)
        waitUntil { player.currentTime in 3400L..3600L }
        // The label shows whole seconds, so 3.5 s reads 00:03.
        assertEquals("00:03", activity.findViewById<TextView>(R.id.play_time).text)
        assertEquals(scroller.scrollX, ruler.scrollX)

        activity.findViewById<android.view.View>(R.id.play_pause).performClick()
        waitUntil { player.currentTime > 4000L }
        // While playing, the scroll offset follows the player's time to within half a second of
        // width.
        assertEquals(player.currentTime / 1000f * secondWidth(), scroller.scrollX.toFloat(), secondWidth() / 2)
    }

    @Test
    fun pinchingStepsThroughTheZoom() {
        editorWith(2, 3)
        pinch(100f, 300f)
        // Spreading the fingers from 100 to 300 px halves the zoom value from 30 to 15, doubling
        // pixels per second.
        assertEquals(15, scroller.zoomProportion)
        // Strip width is recomputed at the new zoom, still seconds times secondWidth plus 48dp.
        assertEquals((2 * secondWidth() + dp(48f)).toInt(), strips[0].layoutParams.width)
        pinch(300f, 100f)
        assertEquals(30, scroller.zoomProportion)
    }

    @Test
    fun scrollAndZoomStayInBounds() {
        editorWith(2, 3)
        scroller.scrollTo(100000, 0)
        // Scrolling past the end stops at the track's 5 s width.
        assertEquals(5 * secondWidth(), scroller.scrollX.toFloat(), 2f)
        // 5 s at zoom 30 is shorter than the 250dp a pinch may shrink the track to
        pinch(300f, 100f)
        assertEquals(30, scroller.zoomProportion)
        repeat(7) { pinch(100f, 300f) }
        // Seven pinch-outs from zoom 30 stop at 1, the lowest zoom value.
        assertEquals(1, scroller.zoomProportion)
    }
}
