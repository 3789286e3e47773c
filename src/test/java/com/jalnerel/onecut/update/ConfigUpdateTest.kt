package com.jalnerel.onecut.update

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import com.jalnerel.onecut.browser.BrowserKit
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.download.FileSingleDownloadHelper
import com.jalnerel.onecut.debug.TestMedia.waitUntil
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.update.db.UpdateDbHelper
import com.jalnerel.onecut.update.handler.BaseUpdateConfigHandler
import com.jalnerel.onecut.update2.MainUpdater
import com.jalnerel.onecut.util.CrashLogUploader
import com.syretor.android.framework.cache.CacheWarmer
import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.network.NetworkClient
import com.syretor.android.framework.thread.NamedThread
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util2.Md5Hasher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The start's config fetch against stubs/server, the update prompt and APK, the crash-log upload. */
@RunWith(RobolectricTestRunner::class)
class ConfigUpdateTest {

    @Before
    fun serverAndFreshState() {
        BrowserKit.startServer()
        // The start's own fetch runs once per process (its singletons outlive one test's application): let it
        // end, then empty the update prefs, db and main config, as on a first start.
        fetchesEnded()
        for (store in listOf(UpdateConfig.instance, MainConfig.instance)) {
            ReflectionHelpers.getField<SharedPreferences>(store, "prefs").edit().clear().commit()
        }
        val path = db.readableDatabase.path
        db.close()
        File(path).delete()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun fetchesEnded() = waitUntil { Thread.getAllStackTraces().keys.none { it is NamedThread } }

    /** What OneCut.onCreate starts: the main config fetch and the configs it lists. */
    private fun startFetch() = CacheWarmer.warmUp(MainUpdater::class.java)

    private val db get() = UpdateDbHelper.instance

    @Test
    fun startFetchStoresMainUpdateAndAudioConfigs() {
        startFetch()
        waitUntil { db.getCategories("effect_category").size == 2 }
        assertEquals(setOf("update", "audio"), db.getMainConfig().map { it.tag }.toSet())
        val update = db.getAppUpdateConfig()!!
        assertEquals(2L, update.versionCode)
        assertEquals("OneCut 1.1 is out", update.rules!!.single().title)
        assertEquals(listOf("Calm", "Upbeat"), db.getCategories("music_category").map { it.name })
        assertEquals(listOf("Morning", "Lake"), db.getAudioList("audio_music_item1").map { it.path })
        // a second audio config run replaces the tables instead of failing or adding rows
        val audio = db.getMainConfig().first { it.tag == "audio" }
        val body = NetworkClient.client.get(audio.url + "/en").body()
        assertTrue(BaseUpdateConfigHandler.create(audio)!!.updateConfig(body))
        assertEquals(2, db.getCategories("music_category").size)
        assertEquals(2, db.getAudioList("audio_music_item1").size)
    }

    @Test
    @Config(qualifiers = "fr")
    fun configMissingForTheLanguageFallsBackToEnglish() {
        startFetch() // /config/update/fr answers 404 "Not Found" three times, then /en is asked
        waitUntil { db.getAppUpdateConfig()?.rules?.isNotEmpty() == true }
        assertEquals("OneCut 1.1 is out", db.getAppUpdateConfig()!!.rules!!.single().title)
    }

    @Test
    fun apkIsDownloadedCheckedAndAnnounced() {
        var announced = false
        AppEventBroadcaster.addListener("action_app_config_updated") { _, _ -> announced = true }
        startFetch()
        waitUntil { announced }
        val apk = File(UpdateConfig.instance.apkPath)
        assertTrue(apk.path, apk.isFile && apk.parentFile!!.name == "app")
        assertEquals(db.getAppUpdateConfig()!!.apkMd5, Md5Hasher.hashFile(apk.path))
    }

    @Test
    fun anApkDownloadCancelledAndAskedAgainKeepsTheNewTransferForLaterCalls() {
        // A server that answers only when told, so the first transfer still runs when it is cancelled.
        val server = ServerSocket(0)
        val clients = LinkedBlockingQueue<Socket>()
        thread(isDaemon = true) { runCatching { while (true) clients.put(server.accept()) } }
        val url = "http://127.0.0.1:${server.localPort}/app.apk"
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "apk")
        FileSingleDownloadHelper.download(url, File(dir, "a.apk"), null)
        val first = clients.take()
        FileSingleDownloadHelper.cancel(url)
        FileSingleDownloadHelper.download(url, File(dir, "b.apk"), null)
        val second = clients.take()
        // The cancelled transfer ends while the new one runs.
        first.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray())
        first.close()
        waitUntil { File(dir, "a.apk").exists() }
        Thread.sleep(300) // its task is released just after the rename
        // A third call joins the running transfer instead of opening another.
        FileSingleDownloadHelper.download(url, File(dir, "c.apk"), null)
        assertNull(clients.poll(1, TimeUnit.SECONDS))
        second.close()
        server.close()
    }

    @Test
    fun mainActivityPromptsTheUpdateAndInstallsTheApk() {
        // the normal rule is shown from 09:00 to 19:59: put the clock at noon
        val zone = TimeZone.getDefault()
        val now = System.currentTimeMillis()
        TimeZone.setDefault(SimpleTimeZone((12 * 3600000 - now % 86400000).toInt(), "noon"))
        try {
            startFetch()
            waitUntil { UpdateConfig.instance.apkPath.isNotEmpty() }
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        } finally {
            TimeZone.setDefault(zone)
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("OneCut 1.1 is out", shadowOf(dialog).title.toString())
        assertEquals("Version 1.1\nFaster export\nNew music and sound effects", shadowOf(dialog).message.toString())
        // The FileProvider keeps the storage root of the JVM's first test that used it.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
    }

    @Test
    fun crashLogIsZippedPostedAndDeleted() {
        LogWriter.writeCrashLog(RuntimeException("boom"))
        val crashLog = LogWriter.getCrashLogFile()
        assertTrue(crashLog.exists() && CrashLogUploader().isUploadDue())
        CrashLogUploader.BackgroundRunnable(CrashLogUploader()).run() // what OneCut.onCreate runs on AsyncTask
        assertFalse(crashLog.exists())
        assertFalse(CrashLogUploader().isUploadDue())
    }
}
