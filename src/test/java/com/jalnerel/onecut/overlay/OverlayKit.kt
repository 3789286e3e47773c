package com.jalnerel.onecut.overlay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.home.view.CustomEditScroller
import com.jalnerel.onecut.nativelib.media.VideoView
import com.picas.onecut.R
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The editor holding clips of these lengths (s), and touches on its timeline and preview. */
object OverlayKit {
    fun editor(vararg seconds: Int): MainActivity {
        val activity = HomeKit.editor()
        HomeKit.pick(activity, *seconds.mapIndexed { i, s -> HomeKit.video("v$i.mp4", s) }.toTypedArray())
        TestMedia.waitUntil { player(activity).duration?.getOrNull(0) == seconds.sum() * 1000L }
        HomeKit.settle()
        return activity
    }

    fun player(activity: Activity) = activity.findViewById<VideoView>(R.id.video_view).mediaController

    fun scroller(activity: Activity): CustomEditScroller = activity.findViewById(R.id.edit_scroller)

    /** A tap at (x, y) of the view, as the view's parent hands it on. */
    fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        HomeKit.settle()
    }

    /** One touch event on the view with fingers at (x0, y0, x1, y1, ...); the action's pointer index is given. */
    fun touch(view: View, action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /** A tap on a view inside the timeline, at (dx, dy) from its top left. */
    fun tapTimeline(activity: Activity, target: View, dx: Float, dy: Float) {
        val s = IntArray(2).also { scroller(activity).getLocationOnScreen(it) }
        val t = IntArray(2).also { target.getLocationOnScreen(it) }
        tap(scroller(activity), t[0] - s[0] + dx, t[1] - s[1] + dy)
    }

    /** A solid w x h picture, or a file that is no picture when w is 0. */
    fun picture(name: String, w: Int = 120, h: Int = 80): File = File(Environment.getExternalStorageDirectory(), name).apply {
        if (w == 0) writeText("no picture") else outputStream().use {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /** The add-picture button, answered by the media picker with these files. */
    fun addPictures(activity: Activity, vararg files: File) {
        activity.findViewById<View>(R.id.add_picture).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val picked = ArrayList(files.map { f -> FileEntity().also { it.filePath = f.path; it.isVideo = false } })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("video_photo_key", picked))
        HomeKit.settle()
    }
}
