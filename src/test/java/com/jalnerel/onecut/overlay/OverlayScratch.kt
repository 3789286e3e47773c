package com.jalnerel.onecut.overlay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.view.CustomEditScroller
import com.jalnerel.onecut.nativelib.media.VideoView
import com.picas.onecut.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class OverlayScratch {
    @Test
    fun picture() {
        val activity = HomeKit.editor()
        HomeKit.pick(activity, HomeKit.video("a.mp4", 4))
        val controller = activity.findViewById<VideoView>(R.id.video_view).mediaController
        TestMedia.waitUntil { controller.duration?.getOrNull(0) == 4000L }
        val f = File(Environment.getExternalStorageDirectory(), "p.png")
        f.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.findViewById<View>(R.id.add_picture).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        println("req ${request?.requestCode}")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("video_photo_key", arrayListOf(FileEntity().also { it.filePath = f.path; it.isVideo = false })))
        HomeKit.settle()
        val s = activity.findViewById<CustomEditScroller>(R.id.edit_scroller)
        val pe = activity.javaClass.getDeclaredField("pictureEditor").apply { isAccessible = true }.get(activity) as com.jalnerel.onecut.home.picture.PictureEditor
        println("pe tracks ${pe.pictureTracks.map { it.uuid }} views ${pe.bitmapViews.keys} layer ${pe.pictureLayer.childCount}")
        val infos = s.getSecondaryTrackInformations()!!
        println("infos ${infos.size} ${infos.map { it.trackType.toString() + ":" + it.path + ":" + it.secondaryTrackWidth + " icon " + it.secondaryTrackIconView.x + "," + it.secondaryTrackIconView.width+ "x" + it.secondaryTrackIconView.height }}")
        val icon = infos[0].secondaryTrackIconView
        val loc = IntArray(2); icon.getLocationOnScreen(loc)
        val dm = activity.resources.displayMetrics.density
        fun tap(x: Float, y: Float) {
            val t = android.os.SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0))
            activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0))
        }
        tap(loc[0] + 24 * dm, loc[1] + 15 * dm)
        HomeKit.settle()
        println("sel ${s.secondaryTrack!!.currentSelectPosition}")
        val pl = activity.findViewById<android.view.ViewGroup>(R.id.picture_layer)
        println("fel ${activity.findViewById<View>(R.id.filter_edit_layout).visibility} pics ${pl.childCount} ${(0 until pl.childCount).map { pl.getChildAt(it).visibility.toString() + " " + pl.getChildAt(it).width + "x" + pl.getChildAt(it).height }}")
        val fe = activity.findViewById<View>(R.id.filter_edit_layout)
        fe.findViewById<View>(R.id.f0).performClick()
        HomeKit.settle()
        println("pe tracks ${pe.pictureTracks.map { it.uuid + " " + it.timeStart + "-" + it.timeEnd }} views ${pe.bitmapViews.keys} layer ${pe.pictureLayer.childCount}")
        println("after copy ${s.getSecondaryTrackInformations()!!.map { it.uuid + ":" + it.currentX }}")
    }
}
