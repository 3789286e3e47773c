package com.jalnerel.onecut.home

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.home.db.ProjectManageDbHelper
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.nativelib.media.VideoView
import com.picas.onecut.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/** The editor with its player's surface up and storage granted, and videos the tests make. */
object HomeKit {
    fun video(name: String, seconds: Int = 2): File = TestMedia.ffmpeg("-f", "lavfi", "-i",
        "testsrc=duration=$seconds:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=d=$seconds", "-c:v", "libx264",
        "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", File(Environment.getExternalStorageDirectory(), name).path)

    fun editor(grant: Boolean = true): MainActivity {
        // Frames (the timeline's follow animation) only run as the tests move the clock.
        ShadowChoreographer.setPaused(true)
        // The app's singletons outlive a test: start from an empty project list.
        ProjectManageDbHelper.instance.replaceProjects(ArrayList())
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val videoView = activity.findViewById<VideoView>(R.id.video_view)
        shadowOf(videoView).fakeSurfaceHolder.callbacks.forEach { it.surfaceChanged(videoView.holder, 0, 640, 342) }
        return activity
    }

    /** Runs the main looper for a second while the editor's worker threads finish their commands. */
    fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }

    /** Taps the add-video button and answers the media picker with these files (all but .png are videos). */
    fun pick(activity: MainActivity, vararg files: File) {
        activity.findViewById<View>(R.id.add_media).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val picked = ArrayList(files.map { f -> FileEntity().also { it.filePath = f.path; it.isVideo = f.extension != "png" } })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("video_photo_key", picked))
    }
}
