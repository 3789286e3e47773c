/*
 * Robolectric tests of VideoPhotoActivity's media picker, run against files written to freshly
 * emptied external storage. Each test builds the activity, finds its MediaSelectFragment and polls
 * with waitUntil until the tab fragments' adapters and laid-out rows show the expected files. They
 * cover what each tab shows, the order of picks in the returned intent, pull-to-refresh, picking a
 * folder, the empty case, and leaving the screen while a scan runs.
 */
package com.jalnerel.onecut.browser

import android.app.Activity
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalnerel.onecut.AppUrls
import com.jalnerel.onecut.browser.BrowserKit.photo
import com.jalnerel.onecut.browser.BrowserKit.rows
import com.jalnerel.onecut.browser.BrowserKit.video
import com.jalnerel.onecut.debug.TestMedia.waitUntil
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.file.manager.FileScanManager
import com.jalnerel.onecut.filebrowser.ui.VideoPhotoActivity
import com.jalnerel.onecut.filebrowser.ui.audio.MediaDirectoryFragment
import com.jalnerel.onecut.filebrowser.ui.audio.MediaPhotoFragment
import com.jalnerel.onecut.filebrowser.ui.audio.MediaSelectFragment
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaPickerTest {

    @Before
    fun emptyStorage() {
        // Clearing pairList drops any scan result an earlier test left behind, the same step the
        // last test takes mid-test.
        AppUrls.pairList.clear()
        BrowserKit.clearStorage()
    }

    /**
     * setup drives the activity through create, start and resume.
     */
    private fun open() = Robolectric.buildActivity(VideoPhotoActivity::class.java).setup()

    /**
     * Throws NoSuchElementException if no MediaSelectFragment is attached.
     */
    private val VideoPhotoActivity.select get() = supportFragmentManager.fragments.first { it is MediaSelectFragment } as MediaSelectFragment

    private fun MediaPhotoFragment.grid() = view!!.findViewById<RecyclerView>(R.id.g_)

    /** The real (non-placeholder) paths a tab shows once its grid is laid out. */
    private fun MediaPhotoFragment.paths() = if (view == null) null else adapter.items.map { it.filePath }.filter { it.isNotEmpty() }

    @Test
    fun scansStorageIntoVideoPhotoAndAllTabs() {
        // One video and two photos, so the tabs should hold 1, 2 and 1 + 2 = 3 files.
        val clip = video("DCIM/Camera/clip.mp4")
        photo("Pictures/a.png")
        photo("Pictures/b.png")
        val activity = open().get()
        val tabs = activity.select
        waitUntil { tabs.videoFragment?.paths() == listOf(clip.path) }
        // the duration is read from the file by the retriever stand-in
        waitUntil { rows(tabs.videoFragment!!.grid()).any { it.findViewById<TextView>(R.id.g9).text == "00:01" } }
        // with a duration the cell's frame comes through Glide, which reads it by descriptor
        waitUntil { rows(tabs.videoFragment!!.grid()).any { it.findViewById<ImageView>(R.id.g7).drawable != null } }
        activity.findViewById<View>(R.id.media_select_photo_rb).performClick()
        waitUntil { tabs.photoFragment?.paths()?.size == 2 }
        activity.findViewById<View>(R.id.media_select_all_rb).performClick()
        waitUntil { tabs.allFragment?.paths()?.size == 3 }
    }

    @Test
    fun picksInSelectionOrderAndReturnsThem() {
        val first = photo("Pictures/a.png")
        val second = photo("Pictures/b.png")
        val activity = open().get()
        activity.findViewById<View>(R.id.media_select_photo_rb).performClick()
        val tab = activity.select
        // Waits for six laid-out rows, because the cells below are picked by adapter index and row
        // i must exist for item i.
        waitUntil { tab.photoFragment?.paths()?.size == 2 && rows(tab.photoFragment!!.grid()).size == 6 }
        val cells = rows(tab.photoFragment!!.grid())
        // Picks the second photo before the first.
        cells[tab.photoFragment!!.adapter.items.indexOfFirst { it.filePath == second.path }].performClick()
        cells[tab.photoFragment!!.adapter.items.indexOfFirst { it.filePath == first.path }].performClick()
        assertEquals(View.VISIBLE, activity.addTv.visibility)
        activity.addTv.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val picked = shadowOf(activity).resultIntent.getParcelableArrayListExtra<FileEntity>("video_photo_key")!!
        // The returned list keeps tap order, not scan or name order.
        assertEquals(listOf(second.path, first.path), picked.map { it.filePath })
    }

    @Test
    fun pullToRefreshRescansAndFolderTapShowsThatFolder() {
        video("DCIM/Camera/clip.mp4")
        photo("Pictures/a.png")
        val activity = open().get()
        val tabs = activity.select
        waitUntil { tabs.videoFragment?.paths()?.size == 1 }
        // Added after the first scan, so only a rescan can find it.
        val added = video("Movies/new.mp4")
        tabs.onRefresh()
        waitUntil { tabs.videoFragment!!.paths()?.size == 2 && ShadowToast.getTextOfLatestToast() == "Refresh complete" }

        activity.findViewById<View>(R.id.n2).performClick()
        // Idling the main looper lets the click's pending work run before the fragment list is
        // searched.
        shadowOf(Looper.getMainLooper()).idle()
        val folders = activity.supportFragmentManager.fragments.first { it is MediaDirectoryFragment }
        val list = folders.view as RecyclerView
        waitUntil { rows(list).size == 4 }
        // Picking the Movies folder should hide the folder list and narrow the video tab to the
        // file added there.
        rows(list).first { it.findViewById<TextView>(R.id.fv).text == "Movies" }.performClick()
        waitUntil { activity.findViewById<TextView>(R.id.n3).text == "Movies" && !folders.isVisible }
        waitUntil { tabs.videoFragment!!.paths() == listOf(added.path) }
    }

    @Test
    fun emptyStorageShowsTheEmptyStateAndStopsTheSpinner() {
        val activity = open().get()
        val tab = activity.select
        waitUntil { tab.videoFragment?.view?.findViewById<LinearLayout>(R.id.g4)?.visibility == View.VISIBLE }
        // With nothing on storage, the swipe layout must have stopped refreshing.
        assertEquals(false, activity.findViewById<SwipeRefreshLayout>(R.id.media_select_fragment_swipe).isRefreshing)
    }

    @Test
    fun leavingDuringAScanThenScanningAgainListsEachFileOnce() {
        // Forty deep, empty folders give the scan more directories to walk.
        repeat(40) { java.io.File(BrowserKit.storage, "deep/d$it/e/f").mkdirs() }
        video("DCIM/Camera/clip.mp4")
        photo("Pictures/a.png")
        // Leaves the screen right after opening it.
        open().pause().stop().destroy()
        // a scan that ended before the leave would have filled the cache; drop it so the next one scans
        waitUntil { !FileScanManager.manager.scanning }
        Thread.sleep(200)
        AppUrls.pairList.clear()
        val activity = open().get()
        activity.findViewById<View>(R.id.media_select_all_rb).performClick()
        val tabs = activity.select
        // Two files, the clip and a.png; a file listed twice would push the count past 2.
        waitUntil { tabs.allFragment?.paths()?.size == 2 }
    }
}
