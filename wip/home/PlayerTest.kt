package com.jalnerel.onecut.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalnerel.onecut.debug.TestMedia
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    @Test
    fun pickedVideosBecomeTheMainTrack() {
        val activity = HomeKit.editor()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> System.out.println("DBG " + t.name); e.printStackTrace(System.out) }
        HomeKit.pick(activity, HomeKit.video("a.mp4", 2), HomeKit.video("b.mp4", 3))
        val time = activity.findViewById<TextView>(R.id.play_time)
        TestMedia.waitUntil { time.text == "00:05" }
        assertEquals("00:05", time.text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_view).visibility)
    }
}
