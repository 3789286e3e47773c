package com.jalnerel.onecut.overlay

import android.view.View
import android.widget.SeekBar
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.view.CustomEditScroller
import com.jalnerel.onecut.nativelib.media.VideoView
import com.picas.onecut.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class OverlayScratch {
    @Test
    fun transition() {
        val activity = HomeKit.editor()
        HomeKit.pick(activity, HomeKit.video("a.mp4", 2), HomeKit.video("b.mp4", 3))
        val controller = activity.findViewById<VideoView>(R.id.video_view).mediaController
        TestMedia.waitUntil { controller.duration?.getOrNull(0) == 5000L }
        HomeKit.settle()
        val s = activity.findViewById<CustomEditScroller>(R.id.edit_scroller)
        val mt = s.mainTrack!!
        val ti = mt.videoInformations[1].transitionsInformation
        println("ti ${ti.transitionLeft} ${ti.transitionRight} ${ti.transitionTop} ${ti.transitionBottom} type ${ti.transitionType} time ${ti.transitionTime}")
        val fk = activity.findViewById<View>(R.id.fk)
        val loc = IntArray(2); fk.getLocationOnScreen(loc)
        println("fk at ${loc.toList()} ${fk.width}x${fk.height} scroll ${s.scrollX}")
        val cl = IntArray(2); s.getLocationOnScreen(cl)
        println("ces at ${cl.toList()} end ${s.endDistance} span ${s.itemSpan} so ${s.scrollOffset}")
        fun tap(x: Float, y: Float) {
            val t = android.os.SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0))
            activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0))
        }
        println("before hasSel ${mt.hasSelection} vidx ${mt.selectedVideoIndex}")
        tap(loc[0] + (ti.transitionLeft + ti.transitionRight) / 2 - s.scrollX, loc[1] + (ti.transitionTop + ti.transitionBottom) / 2)
        HomeKit.settle()
        val tl = activity.findViewById<View>(R.id.transition_layout)
        println("tl vis ${tl.visibility} sel ${mt.selectedTransitionIndex} hasSel ${mt.hasSelection} vidx ${mt.selectedVideoIndex}")
        val seek = tl.findViewById<SeekBar>(R.id.m_)
        println("seek max ${seek.max} progress ${seek.progress}")
        val rv = tl.findViewById<androidx_rv>(R.id.m8)
    }
}
typealias androidx_rv = android.support.v7.widget.RecyclerView
