package com.jalnerel.onecut.timeline

import android.app.Activity
import com.jalnerel.onecut.home.view.CustomEditScroller
import com.jalnerel.onecut.home.view.HomeViewController
import com.jalnerel.onecut.home.view.listener.OnSelectChangeListener
import com.jalnerel.onecut.home.view.listener.OnTransitionListener
import com.jalnerel.onecut.home.view.timer.CustomTimeScroller
import com.picas.onecut.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScratchTimelineTest {
    @Test
    fun builds() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        a.setContentView(R.layout.activity_main)
        val l = object : OnSelectChangeListener, OnTransitionListener {
            override fun onScrollPositionChanged(seconds: Float) { println("pos $seconds") }
            override fun onSelectThumbnailOffset(index: Int, overlapTime: Float, transitionType: Int, transitionTime: Float) {}
            override fun onTrackSelected(trackType: Int, path: String, uuid: String, selected: Boolean, duration: Float) {}
            override fun onTouchDown() {}
            override fun onVolumeChanged(uuid: String, trackType: Int, volume: Float) {}
            override fun onTransitionChanged(uuid: String, type: Int, time: Float) {}
        }
        val c = HomeViewController(a.findViewById<CustomTimeScroller>(R.id.time_scroller), a.findViewById<CustomEditScroller>(R.id.edit_scroller), l, l)
        val f = java.io.File(a.cacheDir, "v/one.mp4"); com.jalnerel.onecut.debug.TestMedia.video(f)
        val tracks = ArrayList<com.jalnerel.onecut.nativelib.media.MediaController.VideoTrack>()
        for (i in 0..1) {
            tracks.add(com.jalnerel.onecut.nativelib.media.MediaController.VideoTrack().apply { url = f.path; uuid = "u$i" })
            c.updateMediaTracks(LongArray(i + 2) { 2000L }, tracks, null, null, null, 0, true)
        }
        val s = c.editScroller
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        val fk = a.findViewById<android.view.ViewGroup>(R.id.fk)
        println("children ${fk.childCount} width ${fk.width} lp ${fk.layoutParams.width} density ${a.resources.displayMetrics.density} screen ${s.screenWidth}")
        for (i in 0 until fk.childCount) { val v = fk.getChildAt(i); println("  ${v.javaClass.simpleName} x=${v.translationX} w=${v.width} vis=${v.visibility}") }
        println("timer width ${a.findViewById<CustomTimeScroller>(R.id.time_scroller).timerView.width} dur ${a.findViewById<CustomTimeScroller>(R.id.time_scroller).timerView.totalDuration}")
        s.scrollTo(100, 0)
        println("scroll ${s.scrollX} ${s.scrollOffset}")
        com.jalnerel.onecut.debug.TestMedia.waitUntil(20) { com.jalnerel.onecut.utils.tumb.helper.thumbs.ThumbsHelper.urlToDir[f.path]?.let { java.io.File(it).list()?.size ?: 0 } ?: 0 >= 2 }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        println("cached ${com.jalnerel.onecut.home.utils.BitmapCacheUtils.getBitmap(com.jalnerel.onecut.utils.tumb.helper.thumbs.ThumbsHelper.urlToDir[f.path] + 1)}")
        com.jalnerel.onecut.debug.TestMedia.waitUntil(20) { s.mainTrack!!.videoInformations[0].soundManager.amplitudeDrawable != null }
        println("amp ${s.mainTrack!!.videoInformations[0].soundManager.amplitudeDrawable}")
        fun ev(action: Int, vararg xs: Float): android.view.MotionEvent {
            val props = Array(xs.size) { android.view.MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(xs.size) { android.view.MotionEvent.PointerCoords().apply { x = xs[it]; y = 150f } }
            return android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        s.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_DOWN, 100f))
        s.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 100f, 150f))
        s.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_MOVE, 100f, 150f))
        Thread.sleep(60)
        s.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_MOVE, 50f, 250f))
        println("zoom ${s.zoomProportion}")
        println("thumbs ${java.io.File(com.jalnerel.onecut.utils.tumb.helper.thumbs.ThumbsHelper.urlToDir[f.path]!!).list()!!.toList()}")
    }
}
