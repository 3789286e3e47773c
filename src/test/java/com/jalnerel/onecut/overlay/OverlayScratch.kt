package com.jalnerel.onecut.overlay

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.view.CustomEditScroller
import com.jalnerel.onecut.nativelib.media.VideoView
import com.picas.onecut.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class OverlayScratch {
    @Test
    fun text() {
        val activity = HomeKit.editor()
        HomeKit.pick(activity, HomeKit.video("a.mp4", 4))
        val controller = activity.findViewById<VideoView>(R.id.video_view).mediaController
        TestMedia.waitUntil { controller.duration?.getOrNull(0) == 4000L }
        activity.findViewById<View>(R.id.add_text).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.l9).setText("Hello")
        d.findViewById<View>(R.id.la).performClick()
        HomeKit.settle()
        val s = activity.findViewById<CustomEditScroller>(R.id.edit_scroller)
        val infos = s.getSecondaryTrackInformations()!!
        println("infos ${infos.size} ${infos.map { it.trackType.toString() + ":" + it.path + ":" + it.soundManager.getTextDesc() + ":" + it.secondaryTrackWidth + " icon " + it.secondaryTrackIconView.x + "," + it.secondaryTrackIconView.width+ "x" + it.secondaryTrackIconView.height }}")
        val icon = infos[0].secondaryTrackIconView
        val loc = IntArray(2); icon.getLocationOnScreen(loc); println("icon at ${loc.toList()} jn vis ${activity.findViewById<View>(R.id.jn).visibility}")
        val dm = activity.resources.displayMetrics.density
        fun tap(x: Float, y: Float) {
            val t = android.os.SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0))
            activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0))
        }
        tap(loc[0] + 24 * dm, loc[1] + 15 * dm)
        HomeKit.settle()
        println("sel ${s.secondaryTrack!!.currentSelectPosition}")
        val tl = activity.findViewById<View>(R.id.text_preview_layer) as android.view.ViewGroup
        println("fel ${activity.findViewById<View>(R.id.filter_edit_layout).visibility} previewChildren ${tl.childCount} ${(0 until tl.childCount).map { (tl.getChildAt(it) as TextView).text.toString() + " vis " + tl.getChildAt(it).visibility }}")
        println("engine texts ${controller.javaClass}")
    }
}
