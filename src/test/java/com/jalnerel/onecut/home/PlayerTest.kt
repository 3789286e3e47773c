/*
 * Checks the editor's player with generated videos. Picked videos must add up to the shown time,
 * and play and pause must switch the button's icon. A run must end back at the start, back must
 * ask before leaving and exit must save the project. An unreadable file must leave the editor
 * empty. Each test builds the editor through HomeKit and waits on the player, whose commands
 * complete off the main thread.
 */
package com.jalnerel.onecut.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.home.db.ProjectManageDbHelper
import com.jalnerel.onecut.home.view.CustomEditScroller
import com.jalnerel.onecut.nativelib.media.VideoView
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    @Test
    fun pickedVideosBecomeTheMainTrack() {
        val activity = HomeKit.editor()
        HomeKit.pick(activity, HomeKit.video("a.mp4", 2), HomeKit.video("b.mp4", 3))
        val time = activity.findViewById<TextView>(R.id.play_time)
        // 2 s and 3 s clips give 5 s, shown as 00:05.
        TestMedia.waitUntil { time.text == "00:05" }
        assertEquals("00:05", time.text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_view).visibility)
    }

    @Test
    fun playPausesSeeksAndEndsBackAtTheStart() {
        val activity = HomeKit.editor()
        HomeKit.pick(activity, HomeKit.video("a.mp4", 10))
        val controller = activity.findViewById<VideoView>(R.id.video_view).mediaController
        TestMedia.waitUntil { controller.duration?.getOrNull(0) == 10000L }
        activity.onScrollPositionChanged(1.5f)
        TestMedia.waitUntil { controller.currentTime == 1500L }
        assertEquals(1500L, controller.currentTime)

        val button = activity.findViewById<ImageView>(R.id.play_pause)
        // Reads which resource the button's drawable was made from, so the icon is checked without
        // comparing pixels.
        val icon = { shadowOf(button.drawable).createdFromResId }
        button.performClick()
        // The first click starts play; the icon changes once the player reports playing.
        TestMedia.waitUntil { icon() == R.mipmap.ek }
        assertTrue(controller.isPlaying)
        button.performClick()
        // Pausing takes effect at once, so no wait is needed.
        assertFalse(controller.isPlaying)
        assertEquals(R.mipmap.el, icon())
        button.performClick()
        assertEquals(R.mipmap.ek, icon())
        // Playing from 1.5 s runs the remaining 8.5 s of the 10 s clip; after it stops, the icon
        // switches back and the scroller returns to 0.
        TestMedia.waitUntil { !controller.isPlaying }
        assertEquals(R.mipmap.el, icon())
        assertEquals(0, activity.findViewById<CustomEditScroller>(R.id.edit_scroller).scrollX)
    }

    @Test
    fun backAsksFirstAndExitSavesTheProject() {
        val activity = HomeKit.editor()
        val second = HomeKit.video("b.mp4")
        HomeKit.pick(activity, HomeKit.video("a.mp4"), second)
        TestMedia.waitUntil { activity.findViewById<TextView>(R.id.play_time).text == "00:04" }
        // Swaps the two clips, so the second picked video comes first and the saved project's
        // videoPath is expected to be b.mp4.
        activity.notifyVideoMoved(0, 1)

        activity.onBackPressed()
        // Clicking this view of the first dialog closes it and keeps the editor open.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bz).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.exit).performClick()
        assertTrue(activity.isFinishing)
        val project = { ProjectManageDbHelper.instance.queryProjects().single() }
        // Saving may finish after the activity does, so this waits for one project row with a
        // non-empty file.
        TestMedia.waitUntil { project().videoPath == second.path && File(project().path).length() > 0 }
        assertEquals(second.path, project().videoPath)
        assertTrue(File(project().path).length() > 0)
    }

    @Test
    fun aFileThePlayerCannotOpenLeavesTheEditorEmpty() {
        val activity = HomeKit.editor()
        val broken = File(android.os.Environment.getExternalStorageDirectory(), "broken.mp4").apply { writeText("not a video") }
        HomeKit.pick(activity, broken)
        HomeKit.settle()
        // Nothing loaded, so the time stays 00:00.
        assertEquals("00:00", activity.findViewById<TextView>(R.id.play_time).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_view).visibility)
    }
}
