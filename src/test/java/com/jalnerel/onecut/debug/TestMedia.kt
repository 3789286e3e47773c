package com.jalnerel.onecut.debug

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Media made by Debian's ffmpeg for the tests, and a wait that keeps the main looper running. */
object TestMedia {
    fun ffmpeg(vararg args: String): File {
        val p = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args).inheritIO().start()
        assertTrue("ffmpeg failed", p.waitFor() == 0)
        return File(args.last())
    }

    /** A 2 s 320x240 video with a sine tone. */
    fun video(file: File) = ffmpeg("-f", "lavfi", "-i", "testsrc=d=2:s=320x240:r=10", "-f", "lavfi", "-i",
        "sine=d=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.apply { parentFile.mkdirs() }.path)

    /** A 3 s tone. */
    fun audio(file: File) = ffmpeg("-f", "lavfi", "-i", "sine=d=3", file.apply { parentFile.mkdirs() }.path)

    /** Whether a view showing this text is in the activity's window (a Snackbar message, say). */
    fun shown(activity: Activity, text: String): Boolean {
        fun find(v: View): Boolean = v is TextView && v.text.toString() == text ||
            v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) }
        return find(activity.window.decorView)
    }

    fun waitUntil(seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }
}
