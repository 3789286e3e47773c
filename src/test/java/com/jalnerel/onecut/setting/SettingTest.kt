/*
 * Robolectric tests of the settings screen and the feedback form opened from it. Each test reaches
 * its screen along the same chain: HomeKit.editor, then SettingActivity, then FeedbackActivity,
 * each built from the intent the previous one started. Successful posts go to BrowserKit's local
 * server and are read back as new entries under the temp dir's browser-received/feedback. The
 * server-error test instead routes HTTP through a local server answering 500. Album tests register
 * the Media provider under MediaStore's authority and grant READ_MEDIA_IMAGES, so the picker scans
 * fixed rows.
 */
package com.jalnerel.onecut.setting

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jalnerel.onecut.browser.BrowserKit
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.debug.TestMedia.waitUntil
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.setting.feedback.album.PictureAdapter
import com.jalnerel.onecut.setting.feedback.presenter.PicSelectPresenter
import com.jalnerel.onecut.setting.feedback.ui.BasePicSelectActivity
import com.jalnerel.onecut.setting.feedback.ui.FeedbackActivity
import com.jalnerel.onecut.setting.ui.SettingActivity
import com.picas.onecut.R
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipFile

/** The settings screen from MainActivity, the feedback form, its pictures and its post. */
@RunWith(RobolectricTestRunner::class)
class SettingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** MainConfig outlives one test's application: start from its defaults. */
    @Before
    fun freshConfig() {
        // Reaches the private prefs by reflection; commit writes synchronously, so the defaults
        // are in place before the screens read them.
        ReflectionHelpers.getField<SharedPreferences>(MainConfig.instance, "prefs").edit().clear().commit()
    }

    private fun settings(): SettingActivity {
        val main = HomeKit.editor()
        main.findViewById<View>(R.id.settings).performClick()
        // Robolectric records started activities instead of launching them, so the settings screen
        // is built from the intent the button produced.
        return Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun feedback(): FeedbackActivity {
        val screen = settings()
        screen.findViewById<View>(R.id.jy).performClick()
        return Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
    }

    private fun submit(form: Activity, email: String, content: String) {
        form.findViewById<EditText>(R.id.feedback_email).setText(email)
        form.findViewById<EditText>(R.id.feedback_content).setText(content)
        form.findViewById<View>(R.id.feedback_submit).performClick()
    }

    /**
     * A missing folder gives an empty set, so subtracting the set taken before a post leaves only
     * that post's entry even when earlier tests left files.
     */
    private val received get() = File(System.getProperty("java.io.tmpdir"), "browser-received/feedback").listFiles()?.toSet().orEmpty()

    @Test
    fun switchesSetTheWatermarkAndSoftDecoding() {
        val screen = settings()
        // With cleared prefs the watermark starts on.
        assertEquals("V1.0", screen.findViewById<TextView>(R.id.jx).text)
        assertEquals("Watermark: on", screen.findViewById<TextView>(R.id.k1).text)
        // R.id.k2 turns the watermark off in MainConfig and updates the label.
        screen.findViewById<View>(R.id.k2).performClick()
        assertFalse(MainConfig.instance.isWaterMark)
        assertEquals("Watermark: off", screen.findViewById<TextView>(R.id.k1).text)
        screen.findViewById<View>(R.id.jz).performClick()
        assertTrue(MainConfig.instance.isSoftDecode)
    }

    @Test
    fun feedbackPostsItsFieldsAndTheZippedLogs() {
        BrowserKit.startServer()
        val before = received
        val form = feedback()
        submit(form, "user@example.com", "Export stops at 50%")
        // The form closes itself after a successful post.
        waitUntil { form.isFinishing }
        assertEquals(app.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast())
        // Exactly one new entry must appear: a folder holding fields.json and the zipped logs.
        val post = (received - before).single()
        val fields = JSONObject(File(post, "fields.json").readText())
        assertEquals("user@example.com", fields.getString("email"))
        assertEquals("Export stops at 50%", fields.getString("content"))
        assertEquals("1", fields.getString("type"))
        // The log zip's name starts with log_file- and must contain survey.log.
        ZipFile(post.listFiles()!!.single { it.name.startsWith("log_file-") }).use { assertTrue(it.getEntry("survey.log") != null) }
    }

    /** Over these images and album names: the feedback form, its add cell's request and the album picker it opens. */
    private fun albumPicker(vararg rows: Pair<String, String?>): Triple<FeedbackActivity, Intent, BasePicSelectActivity> {
        // query reads rows on every call, so they are set before the form's scan asks for them.
        Media.rows = rows.toList()
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val form = feedback()
        val strip = form.findViewById<RecyclerView>(R.id.feedback_pictures)
        // Before any picture is added, the strip's only child is the add cell.
        waitUntil { strip.childCount == 1 }
        strip.getChildAt(0).performClick()
        // The same request intent starts the picker and later carries its result back to the form.
        val request = shadowOf(form).nextStartedActivityForResult.intent
        return Triple(form, request, Robolectric.buildActivity(BasePicSelectActivity::class.java, request).setup().get())
    }

    @Test
    fun aPictureFromAnAlbumJoinsTheStripAndLeavesIt() {
        val (form, request, picker) = albumPicker(BrowserKit.photo("DCIM/Camera/p.png").path to "Camera")
        val strip = form.findViewById<RecyclerView>(R.id.feedback_pictures)
        val grid = picker.findViewById<RecyclerView>(R.id.i8)
        waitUntil { grid.childCount == 1 }
        // The grid first lists albums; tapping R.id.ab in an album cell swaps in a PictureAdapter
        // of that album's pictures.
        grid.getChildAt(0).findViewById<View>(R.id.ab).performClick()
        waitUntil { grid.adapter is PictureAdapter && grid.childCount == 1 }
        // Tapping R.id.eu on a picture finishes the picker with a result.
        grid.getChildAt(0).findViewById<View>(R.id.eu).performClick()
        assertTrue(picker.isFinishing)
        // Delivers the picker's result to the form as the answer to its request.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // The picture now sits before the add cell, making two children.
        waitUntil { strip.childCount == 2 }
        // R.id.d7 on the picture removes it again.
        strip.getChildAt(0).findViewById<View>(R.id.d7).performClick()
        waitUntil { strip.childCount == 1 }
    }

    @Test
    fun aPictureWithoutAnAlbumNameStillListsTheAlbums() {
        // One row has no album name and one is in Camera; the grid must still show two cells.
        val (_, _, picker) = albumPicker(BrowserKit.photo("p.png").path to null, BrowserKit.photo("DCIM/Camera/q.png").path to "Camera")
        val grid = picker.findViewById<RecyclerView>(R.id.i8)
        waitUntil { grid.childCount == 2 }
        assertEquals(2, grid.childCount)
    }

    @Test
    fun leavingTheAlbumPickerBeforeItsAlbumsShowEndsItsScan() {
        Media.rows = listOf(BrowserKit.photo("p.png").path to "Camera")
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Created without an intent and only up to onCreate, which starts the album scan thread;
        // single fails unless exactly one such thread runs.
        val picker = Robolectric.buildActivity(BasePicSelectActivity::class.java).create()
        val scan = Thread.getAllStackTraces().keys.single { it is PicSelectPresenter.ScanThread }
        // The scan has handed its albums to the main thread, which closes the screen first.
        waitUntil { scan.state == Thread.State.WAITING }
        // The scan thread waits when the screen is destroyed, and it must end within 5 s.
        picker.destroy()
        scan.join(5000)
        assertFalse(scan.isAlive)
    }

    @Test
    fun anEmptyContentIsRefused() {
        val form = feedback()
        // Content of only spaces counts as empty: a toast appears and submit stays enabled.
        submit(form, "user@example.com", "  ")
        assertEquals(app.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(form.findViewById<View>(R.id.feedback_submit).isEnabled)
    }

    @Test
    fun aServerErrorIsReportedAndTheFormStaysOpen() {
        // Port 0 picks a free port; the handler answers 500 with no body (length -1).
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        server.start()
        // As the HTTP proxy, this server receives every plain HTTP request whatever its host; the
        // empty nonProxyHosts stops local hosts from bypassing it.
        val proxy = mapOf("http.proxyHost" to "127.0.0.1", "http.proxyPort" to "${server.address.port}", "http.nonProxyHosts" to "")
        proxy.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            val form = feedback()
            submit(form, "user@example.com", "Hello")
            // Submit is enabled again once the failed post is over.
            waitUntil { form.findViewById<View>(R.id.feedback_submit).isEnabled }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("提交失败"))
            assertFalse(form.isFinishing)
        } finally {
            // Clears the proxy and stops the server so later tests connect directly.
            proxy.keys.forEach { System.clearProperty(it) }
            server.stop(0)
        }
    }

    /** MediaStore's images: the given files with their album names. */
    class Media : ContentProvider() {
        companion object {
            /**
             * Shared by every provider instance; each test sets it before registering the
             * provider.
             */
            var rows = listOf<Pair<String, String?>>()
        }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(projection).apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are refused: nothing is stored and no rows change.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
