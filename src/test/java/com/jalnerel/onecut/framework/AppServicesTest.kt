/*
 * Checks, against the OneCut application under Robolectric, the framework jobs that run at app
 * start. These are the crash handler writing a crash log and passing the throwable on, the version
 * tracker storing the earlier version, and system broadcasts re-sent as app events. It also checks
 * the core service start, the exit event, and the main-thread block monitor in debug mode. All
 * tests share one application and the framework's singletons, and this class resets none of their
 * state. Waits both idle the main looper and sleep, so looper work and work on other threads can
 * both progress.
 */
package com.jalnerel.onecut.framework

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.jalnerel.onecut.OneCut
import com.syretor.android.framework.CrashHandler
import com.syretor.android.framework.block.BlockMonitor
import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.preferences.PreferenceStore
import com.syretor.android.framework.preferences.VersionTracker
import com.jalnerel.onecut.config.MainConfig
import com.syretor.android.framework.services.SyretorCoreService
import com.syretor.android.framework.ui.activity.SyretorActivity
import com.syretor.android.framework.util2.LogWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The framework's own jobs started with the app: crash log, version tracking, receivers, service, exit, block monitor. */
@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    /**
     * A getter, so each use reads the current test's application; the cast holds only while the
     * manifest names OneCut as the application class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as OneCut
    /**
     * Prefix of the framework's event actions; listeners below join it with a name, as in event +
     * "ACTION_APP_INSTALL".
     */
    private val event = "com.syretor.android.framework.message.event."

    /**
     * Polls done for up to five seconds, idling the main looper and sleeping 20 ms per round; on
     * timeout it returns quietly, so the caller's assertion is what fails.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun uncaughtExceptionIsWrittenToTheCrashLog() {
        val passedOn = mutableListOf<Throwable>()
        // Set first so the crash handler has an earlier handler to pass the throwable on to, as
        // the last assertion expects.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        CrashHandler.install(app)
        // Calls the installed handler directly instead of throwing, so the test thread survives.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val log = LogWriter.getCrashLogFile().readText()
        assertTrue(log.contains("IllegalStateException: boom"))
        // single() also fails if the throwable was passed on more than once.
        assertEquals("boom", passedOn.single().message)
    }

    @Test
    fun upgradeHandsTheVersionInstalledBeforeToTheApp() {
        val tracked = app.getSharedPreferences("syretor_def_app_config", Context.MODE_PRIVATE)
        // Waits until the start-up check has recorded a version, otherwise it could overwrite the
        // 3 written next.
        idleUntil { tracked.contains("curr_version") }
        tracked.edit().putLong("curr_version", 3).commit()
        // With 3 stored and 5 given, the version grew, so 3 is expected under old_version in the
        // app's config store.
        VersionTracker.check(5, app)
        idleUntil { PreferenceStore.getLongValue(MainConfig.instance, "old_version") == 3L }
        assertEquals(3L, PreferenceStore.getLongValue(MainConfig.instance, "old_version"))
    }

    @Test
    fun systemBroadcastsBecomeAppEvents() {
        val got = mutableListOf<String>()
        // ACTION_PACKAGE_ADDED with data package:com.example.other must arrive as this event,
        // carrying only com.example.other in the package extra.
        AppEventBroadcaster.addListener(event + "ACTION_APP_INSTALL") { _, i -> got += "install " + i.getStringExtra("package") }
        AppEventBroadcaster.addListener(event + "ACTION__SYSTEM_STATE_CHANGED") { _, _ -> got += "state" }
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        // The list order also checks that the install event arrives before the state event.
        assertEquals(listOf("install com.example.other", "state"), got)
    }

    @Test
    fun coreServiceIsStartedAndActivityExitClosesEveryScreen() {
        // The service start is queued while the application is created, before any test code, so
        // it is the first recorded start.
        assertEquals(SyretorCoreService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val first = Robolectric.buildActivity(SyretorActivity::class.java).setup().get()
        val second = Robolectric.buildActivity(SyretorActivity::class.java).setup().get()
        // One event must finish both activities, which the test never tracks itself.
        AppEventBroadcaster.sendAction(event + "ACTION_ACTIVITY_EXIT")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.isFinishing && second.isFinishing)
    }

    @Test
    fun debugModeWritesMainThreadBlocksToTheBlockLog() {
        // Pauses the frame clock with 16 ms frames, so frames advance only with the idleFor calls
        // below.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        app.debugEnabled = true
        // Runs onCreate again after debugEnabled is set, so start-up sees debug mode and the block
        // monitor runs.
        app.onCreate()
        // Clears earlier entries so the assertion sees only this test's block.
        BlockMonitor.logFile.delete()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Blocks the main thread: SystemClock.sleep advances Robolectric's clock by 200 ms and
        // Thread.sleep spends 300 ms of real time for the monitor's thread to notice.
        Handler(Looper.getMainLooper()).post {
            SystemClock.sleep(200)
            Thread.sleep(300)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        // Real time for the monitor to write its entry before it is stopped.
        Thread.sleep(300)
        BlockMonitor.stop()
        assertTrue(BlockMonitor.logFile.readText().contains("UI thread is blocked"))
    }
}
