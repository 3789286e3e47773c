/*
 * Plays a 2 s test video through TestPlayTestActivity's VideoView, seeks, sets volume, then
 * extracts frames and exports. The surface is given a size before anything plays, and the video is
 * picked by answering the activity's request with a file URI. Each step is checked on the view's
 * MediaController, on the texts shown, or on files the activity writes under external storage.
 */
package com.jalnerel.onecut.debug

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.SeekBar
import android.widget.TextView
import com.jalnerel.onecut.nativelib.media.VideoView
import com.jalnerel.onecut.test.TestPlayTestActivity
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TestPlayTestActivityTest {

    @Test
    fun playsSeeksExtractsFramesAndExports() {
        val storage = Environment.getExternalStorageDirectory()
        val video = TestMedia.video(File(storage, "17369184-1-16.mp4"))
        val activity = Robolectric.buildActivity(TestPlayTestActivity::class.java).setup().get()
        val videoView = activity.findViewById<VideoView>(R.id.kt)
        // Every registered SurfaceHolder callback receives surfaceChanged at 640x360, so the
        // VideoView has a size before playback starts.
        shadowOf(videoView).fakeSurfaceHolder.callbacks.forEach { it.surfaceChanged(videoView.holder, 0, 640, 360) }
        val controller = videoView.mediaController

        activity.onAddVideo(null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        assertTrue(activity.findViewById<TextView>(R.id.mw).text.contains(video.path))

        activity.onPlayStart(null)
        val progress = activity.findViewById<SeekBar>(R.id.e)
        // The bar's max is in whole seconds: 2 for the 2 s clip, matching the 00:00:02 total in
        // the progress text.
        TestMedia.waitUntil { progress.max == 2 && controller.isPlaying }
        assertEquals("Progress: 00:00:00 / 00:00:02", activity.findViewById<TextView>(R.id.f).text.toString())
        val seek = shadowOf(progress).onSeekBarChangeListener
        seek.onStartTrackingTouch(progress)
        progress.progress = 1
        seek.onStopTrackingTouch(progress)
        // currentTime is in milliseconds, so a drag to 1 must put it at 1000 or later.
        assertTrue(controller.currentTime >= 1000)
        // Setting R.id.n6 to 50 must show "Volume: 50%" in R.id.n7.
        activity.findViewById<SeekBar>(R.id.n6).progress = 50
        assertEquals("Volume: 50%", activity.findViewById<TextView>(R.id.n7).text.toString())
        activity.onPlayStop(null)

        activity.showFrame(null)
        // The messages are searched for anywhere in the window by TestMedia.shown; the export wait
        // gets 60 s instead of the default 30.
        TestMedia.waitUntil { TestMedia.shown(activity, "图片解析完成") }
        assertTrue(File(storage, "out").list()!!.isNotEmpty())
        activity.onPlayExport(null)
        val out = File(storage, "out.mp4")
        TestMedia.waitUntil(60) { TestMedia.shown(activity, "导出完成") }
        assertTrue(out.length() > 0)
    }
}
