/*
 * Exercises the music picker under Robolectric against the server BrowserKit starts.
 * AudioActivity's catalogue opens AudioCategoryActivity for a category, whose rows download,
 * preview and return a file, and LocalAudioActivity lists audio already in storage. Each test
 * builds activities, clicks views, and uses waitUntil to pump the main looper until loads,
 * downloads or playback show up. Results travel as on a device: the started intent is read from
 * the shadow, and the child's result intent is fed into the catalogue with receiveResult, which
 * must pass the same "audio_key" path on to its own caller.
 */
package com.jalnerel.onecut.browser

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jalnerel.onecut.AppUrls
import com.jalnerel.onecut.browser.BrowserKit.audio
import com.jalnerel.onecut.browser.BrowserKit.rows
import com.jalnerel.onecut.debug.TestMedia.waitUntil
import com.jalnerel.onecut.filebrowser.file.filter.AudioFileUtil
import com.jalnerel.onecut.filebrowser.ui.AudioActivity
import com.jalnerel.onecut.filebrowser.ui.AudioCategoryActivity
import com.jalnerel.onecut.filebrowser.ui.LocalAudioActivity
import com.jalnerel.onecut.filebrowser.ui.audio.AudioFragment
import com.jalnerel.onecut.filebrowser.ui.audio.EffectFragment
import com.jalnerel.onecut.filebrowser.ui.audio.MusicFragment
import com.jalnerel.onecut.model.UpdateInfo
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.update.db.UpdateDbHelper
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MusicPickerTest {

    @Before
    fun serverAndStorage() {
        // The server, storage and AppUrls.fileList are reset before each test so state left by an
        // earlier test does not carry over; the server has to be up before any activity asks for
        // its catalogue.
        BrowserKit.startServer()
        BrowserKit.clearStorage()
        AppUrls.fileList.clear()
    }

    /**
     * setup() takes the activity through create, start and resume, so its fragments and views
     * exist when this returns.
     */
    private fun audioActivity() = Robolectric.buildActivity(AudioActivity::class.java).setup().get()

    /**
     * Takes the first attached fragment of type T and returns what BrowserKit.rows gives for its
     * R.id.gk view; while that fragment or its view is absent the result is empty, so waitUntil
     * can poll it before loading ends.
     */
    private inline fun <reified T : MusicFragment> AudioActivity.cells(): List<View> =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.view?.let { rows(it.findViewById(R.id.gk)) } ?: emptyList()

    /**
     * The row names in display order, so whole lists such as ["Calm", "Upbeat"] can be compared.
     */
    private inline fun <reified T : MusicFragment> AudioActivity.tabNames() =
        cells<T>().map { it.findViewById<TextView>(R.id.audio_item_name_tv).text.toString() }

    /** Opens a music category from AudioActivity the way its grid does: the catalogue, its request, the category. */
    private fun category(name: String): Triple<AudioActivity, Intent, AudioCategoryActivity> {
        val catalogue = audioActivity()
        // The catalogue arrives asynchronously, so the named cell is awaited before the click. The
        // intent that click starts is used to build the category, which lets the test join the two
        // later with receiveResult.
        waitUntil { catalogue.tabNames<AudioFragment>().contains(name) }
        catalogue.cells<AudioFragment>().first { it.findViewById<TextView>(R.id.audio_item_name_tv).text == name }.performClick()
        val started = shadowOf(catalogue).nextStartedActivityForResult.intent
        return Triple(catalogue, started, Robolectric.buildActivity(AudioCategoryActivity::class.java, started).setup().get())
    }

    /**
     * Finds a row by its R.id.b1 text; first throws NoSuchElementException when no row has that
     * name.
     */
    private fun AudioCategoryActivity.row(name: String) =
        rows(findViewById(R.id.recycler_view)).first { it.findViewById<TextView>(R.id.b1).text == name }

    @Test
    fun catalogueFromTheServerListsMusicAndEffectCategories() {
        val activity = audioActivity()
        // Two music categories come first; after the R.id.an click, EffectFragment must list two
        // effect categories.
        waitUntil { activity.tabNames<AudioFragment>() == listOf("Calm", "Upbeat") }
        activity.findViewById<View>(R.id.an).performClick()
        waitUntil { activity.tabNames<EffectFragment>() == listOf("Whoosh", "Beeps") }
        // Clicking the second effect cell, "Beeps", must start AudioCategoryActivity with that
        // UpdateInfo under "param1" and the int 1 under "param2". The -1 default makes a missing
        // extra fail.
        activity.cells<EffectFragment>()[1].performClick()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(AudioCategoryActivity::class.java.name, intent.component!!.className)
        assertEquals("Beeps", intent.getParcelableExtra<UpdateInfo>("param1")!!.name)
        assertEquals(1, intent.getIntExtra("param2", -1))
    }

    @Test
    fun downloadsPreviewsAndUsesAnItem() {
        // The catalogue and its request are kept so the result can be routed back at the end.
        val (catalogue, request, activity) = category("Calm")
        waitUntil { rows(activity.findViewById(R.id.recycler_view)).size == 2 }
        val action = activity.row("Morning").findViewById<TextView>(R.id.b3)
        // Download is clicked only if the row still offers it; either way the test waits for the
        // text to become Use.
        if (action.text == "Download") action.performClick()
        waitUntil { action.text == "Use" }
        // The row in table audio_music_item1 whose path is "Morning" holds in extra the file name
        // under AudioFileUtil's audio directory, to which ".mp3" is appended.
        val record = UpdateDbHelper.instance.getAudioList("audio_music_item1").first { it.path == "Morning" }
        val file = File(AudioFileUtil.getAudioDirPath() + record.extra + ".mp3")
        assertTrue(file.length() > 0)
        // The list is queried again on every poll rather than reusing record, until that row's
        // state reads 1.
        waitUntil { UpdateDbHelper.instance.getAudioList("audio_music_item1").first { it.path == "Morning" }.state == 1 }

        activity.row("Morning").findViewById<ImageView>(R.id.b2).performClick()
        // The adapter's private playerHandle is read by reflection so FFmpeg.audioPlayer can be
        // asked directly; the test waits for isPlaying to return 0 after the R.id.b2 click.
        val handle = ReflectionHelpers.getField<Long>(activity.findViewById<RecyclerView>(R.id.recycler_view).adapter, "playerHandle")
        waitUntil { FFmpeg.audioPlayer.isPlaying(handle) == 0 }

        // The same action view, now reading Use, must finish the category with RESULT_OK and the
        // file's path under "audio_key".
        action.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = shadowOf(activity).resultIntent
        assertEquals(file.path, data.getStringExtra("audio_key"))
        // Given that result under its original request, the catalogue must finish and forward the
        // same path.
        shadowOf(catalogue).receiveResult(request, Activity.RESULT_OK, data)
        assertTrue(catalogue.isFinishing)
        assertEquals(file.path, shadowOf(catalogue).resultIntent.getStringExtra("audio_key"))
    }

    @Test
    fun aFailedDownloadSaysSoAndLeavesTheItemDownloadable() {
        // The first open makes the table audio_music_item2 hold rows before the update, which
        // points every row's audio_url at one fixed URL and sets audio_is_download to 0.
        category("Upbeat")
        UpdateDbHelper.instance.withDatabase {
            it.execSQL("UPDATE audio_music_item2 SET audio_url = ?, audio_is_download = 0", arrayOf("http://127.0.0.1:8765/files/gone.mp3"))
        }
        // Opening the category again makes it read the altered rows.
        val activity = category("Upbeat").third
        waitUntil { rows(activity.findViewById(R.id.recycler_view)).size == 1 }
        val action = activity.row("Run").findViewById<TextView>(R.id.b3)
        action.performClick()
        // After the failure toast, the action must read Download again and stay clickable.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Download failed" }
        assertEquals("Download", action.text.toString())
        assertTrue(action.isClickable)
    }

    @Test
    fun localMusicListsSearchesSortsPreviewsAndUsesAFile() {
        // Three files of 6, 7 and 8 seconds; those lengths come back as 00:06, 00:07 and 00:08 in
        // the duration column.
        audio("Music/你好.wav", 6, 2)
        audio("Music/Morning Walk.wav", 7)
        // long keeps the 8 s Zebra file, whose path is the expected result at the end.
        val long = audio("Download/Zebra.wav", 8)
        val catalogue = audioActivity()
        // The R.id.ao click starts LocalAudioActivity for a result; its intent is kept for the
        // receiveResult at the end.
        catalogue.findViewById<View>(R.id.ao).performClick()
        val opened = shadowOf(catalogue).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(LocalAudioActivity::class.java, opened.intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.b8)
        fun names() = rows(list).map { it.findViewById<TextView>(R.id.b1).text.toString() }
        // names() reads the rows afresh on every call, so it can be polled while the list fills.
        waitUntil { names().size == 3 }

        val search = activity.findViewById<EditText>(R.id.bc)
        // The Latin query "nihao" must match the Chinese-named file, so matching goes beyond the
        // raw name characters.
        search.setText("nihao")
        waitUntil { names() == listOf("你好") }
        search.setText("xyz")
        // R.id.bb is checked at once after a search with no match, before waiting for the list to
        // empty.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bb).visibility)
        waitUntil { names().isEmpty() }
        search.setText("")
        // With the search cleared, sort option 1 must give 你好, Zebra, Morning Walk.
        activity.onSortSelected(1)
        waitUntil { names() == listOf("你好", "Zebra", "Morning Walk") }

        // "By duration" from the sort popup: the stereo 你好 is the largest file but the shortest sound.
        activity.findViewById<View>(R.id.b9).performClick()
        // The popup is reached through the application shadow's latest PopupWindow; its list must
        // have two rows before the first is clicked.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.bf)
        waitUntil { rows(popup).size == 2 }
        rows(popup)[0].performClick()
        waitUntil { names() == listOf("Zebra", "Morning Walk", "你好") }
        // take(5) keeps the mm:ss prefix, so by duration the 8, 7 and 6 second files read 00:08,
        // 00:07 and 00:06.
        assertEquals(listOf("00:08", "00:07", "00:06"), rows(list).map { it.findViewById<TextView>(R.id.az).text.take(5) })

        rows(list)[0].findViewById<ImageView>(R.id.b2).performClick()
        // As in the category test, the player handle comes from the adapter's private field.
        val handle = ReflectionHelpers.getField<Long>(list.adapter, "playerHandle")
        waitUntil { FFmpeg.audioPlayer.isPlaying(handle) == 0 }
        // After the duration sort row 0 is Zebra, so its R.id.b3 click must return the long file's
        // path.
        rows(list)[0].findViewById<TextView>(R.id.b3).performClick()
        assertEquals(long.path, shadowOf(activity).resultIntent.getStringExtra("audio_key"))
        shadowOf(catalogue).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        assertEquals(long.path, shadowOf(catalogue).resultIntent.getStringExtra("audio_key"))
    }
}
