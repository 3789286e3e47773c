/*
 * Drives the project list reached from the video editor: each test builds an editor with one
 * project made from a picked video, opens the list, and checks listing, reopening, a missing
 * source file, a new project, the row menu and a copy's own history. projectList builds the list
 * activity by hand from the intent the editor recorded, so an editor must exist first. rows sees
 * only laid-out children, so menu idles the looper before it clicks. confirm acts on whichever
 * alert dialog was shown last, so it belongs right after the step that opened one.
 */
package com.jalnerel.onecut.home

import android.app.AlertDialog
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.home.db.ProjectManageDbHelper
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.home.ui.ProjectManageActivity
import com.jalnerel.onecut.nativelib.media.VideoView
import com.jalnerel.onecut.utils.CoverUtils
import com.jalnerel.onecut.utils.database.operation.OpDbHelper
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Runs under Robolectric, so activities, dialogs, popups, toasts and the main looper are shadows
 * that these tests drive step by step.
 */
@RunWith(RobolectricTestRunner::class)
class ProjectTest {
    /** Not an mp4, so the rows show the projects' cover pictures rather than the video's frame. */
    private val video by lazy { HomeKit.video("a.mov") }

    /** The editor with one project made by picking a video, once its cover is written. */
    private fun editorWithProject(): MainActivity {
        val activity = HomeKit.editor()
        HomeKit.pick(activity, video)
        // Polls until the editor reports main index 0 and the first stored project's path exists
        // on disk, so a list built afterwards has its row and cover to show.
        TestMedia.waitUntil { MainConfig.instance.mainIndex == 0 && File(ProjectManageDbHelper.instance.queryProjects()[0].path).exists() }
        return activity
    }

    private fun projectList(editor: MainActivity): ProjectManageActivity {
        editor.findViewById<View>(R.id.projects).performClick()
        // Robolectric does not start the requested activity; it records the intent, and
        // nextStartedActivity takes the next one off that queue, which setup() then drives through
        // create, start and resume.
        val list = Robolectric.buildActivity(ProjectManageActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        // Lets posted main-looper work run for 100 ms of virtual time, so the rows are laid out
        // before anything reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return list
    }

    /**
     * Only the RecyclerView's attached children, so an index past the rows laid out throws.
     */
    private fun rows(list: ProjectManageActivity) =
        list.findViewById<RecyclerView>(R.id.hy).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    private fun menu(list: ProjectManageActivity, row: Int, item: Int) {
        // Idles first, so rows added or changed by an earlier step are laid out before the index
        // is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rows(list)[row].findViewById<View>(R.id.i1).performClick()
        // The row's menu is a popup window; Robolectric keeps the latest one on the application
        // shadow, and the item is found by id in its content view.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(item).performClick()
    }

    private fun confirm(text: String? = null) = ShadowAlertDialog.getLatestAlertDialog().apply {
        // With text, the dialog's custom view is cast to EditText, which throws for any other
        // view; with no text the dialog is only confirmed.
        if (text != null) (shadowOf(this).view as EditText).setText(text)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Gives the positive button's work 100 ms of virtual time before the caller reads the
        // database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun projectsButtonListsTheProjects() {
        val list = projectList(editorWithProject())
        assertEquals(1, rows(list).size)
        assertEquals("Demo Project", rows(list)[0].findViewById<TextView>(R.id.i2).text)
    }

    @Test
    fun openingAProjectRestoresItsLastState() {
        val editor = editorWithProject()
        // The player is taken before the list opens, because its durations are read after the
        // editor has been emptied and reloaded.
        val controller = editor.findViewById<VideoView>(R.id.video_view).mediaController
        projectList(editor).findViewById<View>(R.id.hx).performClick()
        // The hx button empties the editor first: the wait ends when no project is current and the
        // first duration is 0, so a later 2000 ms can only come from reopening the project.
        TestMedia.waitUntil { CoverUtils.path.isEmpty() && controller.duration?.getOrNull(0) == 0L }

        val list = projectList(editor)
        rows(list)[0].performClick()
        // A picked row closes the list at once; the editor then gets back the project's 2000 ms,
        // hides its empty view and keeps main index 0.
        assertTrue(list.isFinishing)
        TestMedia.waitUntil { controller.duration?.getOrNull(0) == 2000L }
        assertEquals(View.GONE, editor.findViewById<View>(R.id.empty_view).visibility)
        assertEquals(0, MainConfig.instance.mainIndex)
    }

    @Test
    fun aProjectWhoseVideoWasDeletedOnlyShowsATip() {
        val list = projectList(editorWithProject())
        // The video goes after the list is built, so the row still exists but its file does not.
        video.delete()
        rows(list)[0].performClick()
        assertTrue(ShadowToast.showedToast(list.getString(R.string.project_manage_file_deleted)))
        // The list stays open, so the project was not opened.
        assertFalse(list.isFinishing)
    }

    @Test
    fun newProjectResetsTheEditorAndOpensThePicker() {
        val editor = editorWithProject()
        // Drops intents recorded while the project was made, so the for-result request read at the
        // end is the one that follows the hx button.
        shadowOf(editor).clearNextStartedActivities()
        projectList(editor).findViewById<View>(R.id.hx).performClick()
        TestMedia.waitUntil { CoverUtils.path.isEmpty() }
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.empty_view).visibility)
        assertEquals("com.jalnerel.onecut.filebrowser.ui.VideoPhotoActivity",
            shadowOf(editor).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun rowMenuRenamesCopiesAndDeletes() {
        val list = projectList(editorWithProject())
        val original = ProjectManageDbHelper.instance.queryProjects().single()
        // Gives the original a cover with known text, so the copy's cover can be compared by
        // content.
        File(original.path).apply { parentFile.mkdirs(); writeText("cover") }

        menu(list, 0, R.id.i6)
        confirm("Holiday")
        assertEquals("Holiday", ProjectManageDbHelper.instance.queryProjects().single().name)

        menu(list, 0, R.id.i5)
        // The copy follows the original, at index 1 of the query.
        val copy = ProjectManageDbHelper.instance.queryProjects()[1]
        assertEquals("Holiday-" + list.getString(R.string.project_manage_copy), copy.name)
        assertEquals("cover", File(copy.path).readText())
        // Each project's operations live in a table named op_table_ plus its time, so the copy
        // needs its own table holding the module for the first muster index.
        assertNotNull(OpDbHelper.instance.queryModule("op_table_${copy.time}", MainConfig.instance.mainIndexMuster[0]))
        // Copying leaves the original current; main index is then read with the copy made current,
        // and the original is restored so the delete below starts from it.
        assertEquals(original.time, CoverUtils.path)
        CoverUtils.path = copy.time
        assertEquals(0, MainConfig.instance.mainIndex)
        CoverUtils.path = original.time

        menu(list, 1, R.id.i4)
        // Confirms the delete for row 1, the copy: its row, cover file and operation table go, and
        // one project remains.
        confirm()
        assertEquals(1, ProjectManageDbHelper.instance.queryProjects().size)
        assertFalse(File(copy.path).exists())
        assertNull(OpDbHelper.instance.queryModule("op_table_${copy.time}", MainConfig.instance.mainIndexMuster[0]))
    }

    @Test
    fun aCopyKeepsItsOwnEditsAndEveryRowShowsItsCover() {
        val editor = editorWithProject()
        val player = editor.findViewById<VideoView>(R.id.video_view).mediaController
        // Each call builds a fresh list, since a row click finishes the list activity, then waits
        // for the player to reach the expected length.
        fun open(row: Int, ms: Long) {
            rows(projectList(editor))[row].performClick()
            HomeKit.settle()
            TestMedia.waitUntil { player.duration?.getOrNull(0) == ms }
        }
        // Copies row 0, so the copy is row 1 and starts with the same 2000 ms.
        menu(projectList(editor), 0, R.id.i5)
        open(1, 2000L)
        // A 3 s clip added to the copy makes it 2000 + 3000 = 5000 ms.
        HomeKit.pick(editor, HomeKit.video("b.mov", 3))
        TestMedia.waitUntil { player.duration?.getOrNull(0) == 5000L }
        // The original still plays 2000 ms, so the clip went only to the copy; back in the copy,
        // undo and redo step over that clip.
        open(0, 2000L)
        open(1, 5000L)
        editor.findViewById<View>(R.id.undo).performClick()
        TestMedia.waitUntil { player.duration?.getOrNull(0) == 2000L }
        editor.findViewById<View>(R.id.redo).performClick()
        TestMedia.waitUntil { player.duration?.getOrNull(0) == 5000L }
        val list = projectList(editor)
        // Polled, since the cover drawables may be set after the two rows are laid out.
        TestMedia.waitUntil { rows(list).size == 2 && rows(list).all { it.findViewById<ImageView>(R.id.i0).drawable != null } }
    }

    @Test
    fun anEmptyNameIsNotTaken() {
        val list = projectList(editorWithProject())
        menu(list, 0, R.id.i6)
        confirm("  ")
        // A name of only spaces leaves the old name in place.
        assertEquals("Demo Project", ProjectManageDbHelper.instance.queryProjects().single().name)
    }
}
