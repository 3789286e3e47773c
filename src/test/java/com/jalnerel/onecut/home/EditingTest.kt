/*
 * Drives the editor's timeline with synthetic touches and button presses and checks the player's
 * clip list. It covers selecting and deselecting a clip, trimming by a handle, moving a clip by
 * long press, the edit panel's buttons, undo and redo, reopening a project and an unreadable file.
 * editorWith builds the editor with clips of given lengths, on turns a share of a strip into
 * scroller coordinates, and touch and tap send events there. Clip lengths are end minus start in
 * milliseconds, so 2 s and 3 s clips give [2000, 3000].
 */
package com.jalnerel.onecut.home

import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.debug.TestMedia.waitUntil
import com.jalnerel.onecut.home.db.ProjectManageDbHelper
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.home.view.CustomEditScroller
import com.jalnerel.onecut.home.view.maintrack.video.ThumbnailView
import com.jalnerel.onecut.nativelib.media.VideoView
import com.jalnerel.onecut.utils.CoverUtils
import com.syretor.android.framework.message.AppEventBroadcaster
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class EditingTest {
    private lateinit var activity: MainActivity
    private val scroller get() = activity.findViewById<CustomEditScroller>(R.id.edit_scroller)
    private val player get() = activity.findViewById<VideoView>(R.id.video_view).mediaController
    private val panel get() = activity.findViewById<View>(R.id.filter_edit_layout)
    /**
     * Takes the ThumbnailView children of the track, ordered by translationX so that index 0 is
     * the leftmost clip whatever the child order.
     */
    private val strips get() = activity.findViewById<ViewGroup>(R.id.fk).let { fk -> (0 until fk.childCount).map { fk.getChildAt(it) }.filterIsInstance<ThumbnailView>().sortedBy { it.translationX } }
    private val clips get() = player.videoTrackList.map { it.timeEnd - it.timeStart }

    private fun editorWith(vararg seconds: Int) {
        activity = HomeKit.editor()
        HomeKit.pick(activity, *seconds.mapIndexed { i, s -> HomeKit.video("clip$i.mp4", s) }.toTypedArray())
        // Waits for one strip per clip and a duration equal to the sum; 2 and 3 seconds give 5000
        // ms.
        waitUntil { strips.size == seconds.size && player.duration?.getOrNull(0) == seconds.sum() * 1000L }
        HomeKit.settle()
    }

    /** A point of the scroller over the given share (0..1) of a strip's width. */
    private fun on(strip: View, share: Float): Pair<Float, Float> {
        // Window positions are turned into scroller coordinates since events go to the scroller;
        // share 0.5 is the strip's centre, 1 its right edge, and values above 1 lie past it.
        val s = IntArray(2).also { scroller.getLocationInWindow(it) }
        val v = IntArray(2).also { strip.getLocationInWindow(it) }
        return v[0] - s[0] + strip.width * share to v[1] - s[1] + strip.height / 2f
    }

    private fun touch(action: Int, at: Pair<Float, Float>) =
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.first, at.second, 0))

    private fun tap(at: Pair<Float, Float>) {
        touch(MotionEvent.ACTION_DOWN, at)
        touch(MotionEvent.ACTION_UP, at)
        // 400 ms of looper time let delayed tap handling run before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun tappingAClipSelectsItAndTappingElsewhereDeselects() {
        editorWith(2, 3)
        tap(on(strips[0], 0.5f))
        assertEquals(View.VISIBLE, panel.visibility)
        // Three strip widths into the second strip lies past the end of the track, where no clip
        // is hit.
        tap(on(strips[1], 3f))
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun draggingAHandleTrimsTheClip() {
        editorWith(2, 3)
        // The clip's end under the playhead (scrolled), so the hit test has to add the scroll.
        scroller.scrollTo(strips[0].width, 0)
        tap(on(strips[0], 0.5f))
        // Half the side padding in from the right edge lands on the end handle of the selected
        // clip.
        val handle = on(strips[0], 1f).let { it.first - scroller.mainTrack!!.sidePadding / 2 to it.second }
        val second = scroller.mainTrack!!.secondWidth
        touch(MotionEvent.ACTION_DOWN, handle)
        // Moves left by one second's width in four steps, so the first clip loses 1 s: 2000
        // becomes 1000 and the total 5000 becomes 4000.
        for (step in 1..4) touch(MotionEvent.ACTION_MOVE, handle.first - second * step / 4 to handle.second)
        touch(MotionEvent.ACTION_UP, handle.first - second to handle.second)
        waitUntil { clips == listOf(1000L, 3000L) && player.duration?.getOrNull(0) == 4000L }
        assertEquals(4000L, player.duration!![0])
    }

    @Test
    fun draggingAHandleOutwardKeepsTheWholeClip() {
        editorWith(2, 3)
        tap(on(strips[0], 0.5f))
        // The start handle is half the padding right of the strip's left edge; dragging it left
        // would reach before the clip's start, so the lengths stay 2000 and 3000.
        val handle = on(strips[0], 0f).let { it.first + scroller.mainTrack!!.sidePadding / 2 to it.second }
        val second = scroller.mainTrack!!.secondWidth
        touch(MotionEvent.ACTION_DOWN, handle)
        for (step in 1..4) touch(MotionEvent.ACTION_MOVE, handle.first - second * step / 4 to handle.second)
        touch(MotionEvent.ACTION_UP, handle.first - second to handle.second)
        HomeKit.settle()
        assertEquals(listOf(2000L, 3000L), clips)
    }

    @Test
    fun aLongPressDragsAClipToAnotherPlace() {
        editorWith(2, 3)
        val from = on(strips[1], 0.5f)
        val urls = player.videoTrackList.map { it.url }
        touch(MotionEvent.ACTION_DOWN, from)
        // Holding 700 ms without moving makes the press a long press before the drag begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // Drags the second clip left by the first strip's width in five steps, so the two swap and
        // the url order reverses.
        for (step in 1..5) touch(MotionEvent.ACTION_MOVE, from.first - strips[0].width * step / 5 to from.second)
        touch(MotionEvent.ACTION_UP, from.first - strips[0].width to from.second)
        waitUntil { player.videoTrackList.map { it.url } == urls.reversed() }
        assertEquals(urls.reversed(), activity.findViewById<VideoView>(R.id.video_view).mediaController.videoTrackList.map { it.url })
    }

    /** Selects the first clip, puts the playhead `at` seconds and presses one of the edit panel's buttons. */
    private fun editFirstClip(button: Int, at: Float = 0f) {
        tap(on(strips[0], 0.5f))
        // The playhead is given in seconds; 1.5 becomes 1500 ms in the wait below.
        activity.onScrollPositionChanged(at)
        waitUntil { player.currentTime == (at * 1000).toLong() }
        activity.findViewById<View>(button).performClick()
        HomeKit.settle()
    }

    @Test
    fun cutSplitsTheClipAtThePlayhead() {
        editorWith(2, 3)
        // Splitting the 2 s clip at 1.5 s gives 1500 and 500, with the 3000 clip untouched.
        editFirstClip(R.id.f4, 1.5f)
        waitUntil { clips == listOf(1500L, 500L, 3000L) }
        assertEquals(3, strips.size)
    }

    @Test
    fun copyDuplicatesTheClip() {
        editorWith(2, 3)
        editFirstClip(R.id.f0)
        waitUntil { clips == listOf(2000L, 2000L, 3000L) }
        assertEquals(3, strips.size)
    }

    @Test
    fun deleteRemovesTheClip() {
        editorWith(2, 3)
        editFirstClip(R.id.f5)
        waitUntil { clips == listOf(3000L) }
        assertEquals(1, strips.size)
        // With its clip gone nothing stays selected, so the panel hides.
        assertEquals(View.GONE, panel.visibility)
    }

    /**
     * Settles after the click so worker-thread commands reach the player before the next wait.
     */
    private fun press(id: Int) {
        activity.findViewById<View>(id).performClick()
        HomeKit.settle()
    }

    @Test
    fun undoRestoresTheStateBeforeAnEditAndRedoAppliesItAgain() {
        editorWith(2, 3)
        editFirstClip(R.id.f5)
        waitUntil { clips == listOf(3000L) }
        press(R.id.undo)
        waitUntil { clips == listOf(2000L, 3000L) && strips.size == 2 }
        press(R.id.redo)
        waitUntil { clips == listOf(3000L) && strips.size == 1 }
    }

    @Test
    fun undoAtTheStartAndRedoAtTheEndChangeNothing() {
        editorWith(2)
        press(R.id.undo)
        press(R.id.redo)
        assertEquals(listOf(2000L), clips)
        assertEquals(1, strips.size)
        // With one clip and no edits, undo and redo have nothing to act on, and mainIndex stays 0.
        assertEquals(0, MainConfig.instance.mainIndex)
    }

    @Test
    fun reopeningTheProjectRestoresItsLastEdit() {
        editorWith(2, 3)
        editFirstClip(R.id.f5)
        waitUntil { clips == listOf(3000L) }
        // The path is set back before the click event below, so the same project is reopened.
        val project = CoverUtils.path
        AppEventBroadcaster.sendAction("action_create_project")
        waitUntil { clips.isEmpty() && strips.isEmpty() }
        CoverUtils.path = project
        AppEventBroadcaster.sendAction("action_click_project")
        waitUntil { clips == listOf(3000L) && strips.size == 1 }
        // 00:03 is the 3000 ms left after the deletion.
        assertEquals("00:03", activity.findViewById<TextView>(R.id.play_time).text.toString())
    }

    @Test
    fun aFileThePlayerCannotReadMakesNoProject() {
        activity = HomeKit.editor()
        HomeKit.pick(activity, File(Environment.getExternalStorageDirectory(), "bad.mp4").apply { writeText("no video") })
        HomeKit.settle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_view).visibility)
        // A file that never loaded leaves no project row behind.
        assertTrue(ProjectManageDbHelper.instance.queryProjects().isEmpty())
    }
}
