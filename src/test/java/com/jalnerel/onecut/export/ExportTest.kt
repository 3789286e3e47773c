/*
 * Runs exports from MainActivity's editor through SaveActivity to ResultActivity on the native
 * player. saveScreen loads one clip, records the editor's player id and opens SaveActivity from
 * the export button. save picks a resolution and starts, and result waits until SaveActivity
 * finishes, returning the intent it started, whose ExportEntity names the output file. The tests
 * check the file's height with ffprobe, NotifyService's notification, sharing through
 * FileProvider, the rating dialog, cancelling, and an export whose player was destroyed.
 */
package com.jalnerel.onecut.export

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.debug.TestMedia.waitUntil
import com.jalnerel.onecut.export.model.ExportEntity
import com.jalnerel.onecut.export.notify.NotifyService
import com.jalnerel.onecut.export.view.CircleProgressBar
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.nativelib.media.MediaController
import com.jalnerel.onecut.nativelib.media.VideoView
import com.jalnerel.onecut.setting.ui.SettingActivity
import com.jalnerel.onecut.tool.ui.CommentGuideActivity
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Export from MainActivity's button, its progress and notification, the result screen, sharing, rating. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    /**
     * A getter, so each use returns the current test's application rather than one captured
     * earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var player: MediaController
    /** The editor's player when the export began, which the export takes over. */
    private var exported = 0L

    /** MainConfig outlives one test's application: start from its defaults. */
    @Before
    fun freshConfig() {
        // MainConfig's SharedPreferences field is private, so it is fetched by reflection; commit
        // writes synchronously, so the defaults are in place before the test body runs.
        ReflectionHelpers.getField<SharedPreferences>(MainConfig.instance, "prefs").edit().clear().commit()
    }

    /** MainActivity editing one 2 s 320x240 clip; the SaveActivity its export button opens. */
    private fun saveScreen(): SaveActivity {
        main = HomeKit.editor()
        HomeKit.pick(main, HomeKit.video("a.mp4", 2))
        player = main.findViewById<VideoView>(R.id.video_view).mediaController
        // The empty view going away marks the clip as loaded; only then is the player id recorded.
        waitUntil { main.findViewById<View>(R.id.empty_view).visibility == View.GONE }
        exported = player.playerId
        main.findViewById<View>(R.id.export).performClick()
        // SaveActivity is built from the intent the export button started.
        return Robolectric.buildActivity(SaveActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun save(screen: SaveActivity, resolution: Int) {
        // The resolution view is clicked first, then R.id.is.
        screen.findViewById<View>(resolution).performClick()
        screen.findViewById<View>(R.id.`is`).performClick()
    }

    /** Waits for the export's end: the intent of the ResultActivity it opened. */
    private fun result(screen: SaveActivity): Intent {
        // Up to 60 s because the encoding really runs; SaveActivity finishing marks the export's
        // end.
        waitUntil(60) { screen.isFinishing }
        return shadowOf(screen).nextStartedActivity.also { assertEquals(ResultActivity::class.java.name, it.component!!.className) }
    }

    /**
     * The output path comes from the ExportEntity serialized under "cmdEntity".
     */
    private fun out(intent: Intent) = File((intent.getSerializableExtra("cmdEntity") as ExportEntity).out)

    /**
     * ffprobe prints the first video stream's height as a bare number; empty or non-numeric output
     * makes toInt throw.
     */
    private fun height(file: File) = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
        "stream=height", "-of", "csv=p=0", file.path).start().inputStream.bufferedReader().readText().trim().toInt()

    @Test
    fun exportTakesTheEditorsPlayerResolutionAndWatermarkSwitch() {
        val screen = saveScreen()
        // The entity must carry the editor's player id and the clip's duration in milliseconds:
        // 2000 for the 2 s clip.
        assertEquals(exported, screen.cmdEntity.playerId)
        assertEquals(2000L, screen.cmdEntity.durations[0])
        // The R.id.k2 view in SettingActivity is clicked before export; afterwards hasImageTrack
        // must return 0 for the exported player, whereas the next test, without that click,
        // expects 1.
        main.findViewById<View>(R.id.settings).performClick()
        Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            .findViewById<View>(R.id.k2).performClick()
        save(screen, R.id.iu)
        assertEquals(0, FFmpeg.getPlayer2().hasImageTrack(exported))
        val file = out(result(screen))
        assertTrue(file.isFile)
        // R.id.iu yields a file 720 pixels high here; R.id.it yields 360 in the next test.
        assertEquals(720, height(file))
    }

    @Test
    fun exportShowsProgressAndItsNotification() {
        val screen = saveScreen()
        save(screen, R.id.it)
        // NotifyService is built from the service intent the app started and given one start
        // command.
        val service = Robolectric.buildService(NotifyService::class.java, shadowOf(app).nextStartedService).create()
            .startCommand(0, 1).get()
        val file = out(result(screen))
        // The editor is cleared for a new project while the export keeps its clip and watermark.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty_view).visibility)
        assertEquals(1, FFmpeg.getPlayer2().hasVideoTrack(exported))
        assertEquals(1, FFmpeg.getPlayer2().hasImageTrack(exported))
        assertTrue(screen.findViewById<CircleProgressBar>(R.id.hs).progress > 0)
        assertEquals(360, height(file))
        // The RemoteViews are inflated into a new FrameLayout on each poll, so every check reads
        // the latest notification.
        waitUntil { shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app))
            .findViewById<TextView>(R.id.gu).text == "100%" }
        // Inflated once more after the wait, to read the finished text and click R.id.gw.
        val view = shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app))
        assertEquals(app.getString(R.string.export_notify_complete), view.findViewById<TextView>(R.id.gv).text)
        // The finished notification is left to the user, and the service stops.
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached)
        assertTrue(shadowOf(service).isStoppedBySelf)
        view.findViewById<View>(R.id.gw).performClick()
        // The R.id.gw click must start an activity whose "from" extra is 1.
        assertEquals(1, shadowOf(app).nextStartedActivity.getIntExtra("from", 0))
    }

    @Test
    fun resultScreenSharesTheExportedFile() {
        val intent = result(saveScreen().also { save(it, R.id.it) })
        // The FileProvider keeps the storage root of the JVM's first test that used it.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val screen = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.ie).performClick()
        val send = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("video/*", send.type)
        // The shared URI must end with the output's name, and reading it through the content
        // resolver must give exactly the file's byte count.
        assertTrue(uri.path!!.endsWith(out(intent).name))
        assertEquals(out(intent).length(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size.toLong() })
    }

    @Test
    fun ratingOpensTheStoreAndTheGuide() {
        val intent = result(saveScreen().also { save(it, R.id.it) })
        // Only setup is needed: the rating dialog appears as ResultActivity is shown.
        Robolectric.buildActivity(ResultActivity::class.java, intent).setup()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.comment_submit).performClick()
        // generateSequence stops at the first null, so this drains every activity start the
        // application shadow recorded.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // One start must open the store page for this package; another must be
        // CommentGuideActivity, which is built and expected to finish on its own within 10 s.
        assertTrue(started.any { it.dataString == "market://details?id=${app.packageName}" })
        assertTrue(MainConfig.instance.isClickFiveStar())
        val guide = Robolectric.buildActivity(CommentGuideActivity::class.java,
            started.single { it.component?.className == CommentGuideActivity::class.java.name }).setup().get()
        waitUntil(10) { guide.isFinishing }
    }

    @Test
    fun cancelStopsTheExport() {
        val screen = saveScreen()
        save(screen, R.id.iu)
        // R.id.c1 is clicked just after starting at 720p; the R.id.iw view must hide, the screen
        // stays open and both the entity's path and out files must be gone.
        screen.findViewById<View>(R.id.c1).performClick()
        waitUntil { screen.findViewById<View>(R.id.iw).visibility == View.GONE }
        // ShadowLog keeps logs by tag; a cancel event naming 720p must be among them.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("event save_cancel_button_720p") })
        assertFalse(File(screen.cmdEntity.path).exists())
        assertFalse(File(screen.cmdEntity.out).exists())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun anExportThatCannotStartIsReported() {
        val screen = saveScreen()
        // Destroying the player the export would use makes the start fail: the screen must toast
        // export_exception, show R.id.is again and hide R.id.iw.
        FFmpeg.getPlayer2().destroyPlayer(exported)
        save(screen, R.id.iu)
        assertEquals(app.getString(R.string.export_exception), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.`is`).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.iw).visibility)
    }
}
