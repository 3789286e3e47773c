/*
 * Gives TestFileTransitionActivity a 3 s tone at Music/vision.aac in external storage and clicks
 * R.id.bu. It then waits until R.id.ev has a drawable and out.png is non-empty, and expects the
 * R.id.mc text to contain a percent sign and end with a line reading 0.
 */
package com.jalnerel.onecut.debug

import android.os.Environment
import android.widget.ImageView
import android.widget.TextView
import com.jalnerel.onecut.test.TestFileTransitionActivity
import com.picas.onecut.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TestFileTransitionActivityTest {

    @Test
    fun runsTheCommandAndDrawsTheWaveform() {
        val storage = Environment.getExternalStorageDirectory()
        TestMedia.audio(File(storage, "Music/vision.aac"))
        val activity = Robolectric.buildActivity(TestFileTransitionActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.bu).performClick()
        val wave = activity.findViewById<ImageView>(R.id.ev)
        TestMedia.waitUntil { wave.drawable != null && File(storage, "out.png").length() > 0 }
        val info = activity.findViewById<TextView>(R.id.mc).text.toString()
        // The text is the assertion message, so a failure shows all of it.
        assertTrue(info, info.endsWith("\n0") && info.contains("%"))
    }
}
