/*
 * Starts the app as the launcher would. Checks that the launch activity hands over to the editor
 * within two seconds of looper time and finishes itself, and that opening the editor removes files
 * left in the cache, temp and wave directories.
 */
package com.jalnerel.onecut.framework

import android.app.Activity
import android.os.Looper
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.utils.AppPaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensTheEditorAfterTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        // Takes the launch activity from the manifest rather than naming it, so the test follows
        // whatever the manifest declares.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
            .setup().get()
        // Two seconds of looper time let the splash start the editor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        val editor = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(!editor.isFinishing)
    }

    @Test
    fun editorStartEmptiesTheCacheTempAndWaveFolders() {
        val stale = listOf(AppPaths.getCacheDirPath(), AppPaths.getTempDirPath(), AppPaths.getWaveDirPath())
            .map { File(it, "stale.tmp").apply { parentFile!!.mkdirs(); writeText("x") } }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + 5000
        // The files may be removed off the main thread, so this polls real time for up to five
        // seconds.
        while (stale.any { it.exists() } && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(stale.none { it.exists() })
    }
}
