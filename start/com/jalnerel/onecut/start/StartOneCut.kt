/*
 * Launches the app's first activity, then advances the main looper in 250 ms steps until the
 * requested simulated time has passed. Each step takes at most one newly started intent and builds
 * its activity. Every built activity is idled and then reported: its class, visible texts and a
 * screenshot. Elapsed time counts only looper time, not wall-clock time.
 */
package com.jalnerel.onecut.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the real OneCut application under Robolectric: the manifest's launcher activity, or the
 * activity named by -Dstart.activity, then follows every activity brought to the front for
 * -Dstart.seconds seconds (default 5) of main-looper time. For each it prints its class and visible
 * texts and writes a PNG under target/start/. A launcher, not a test:
 * mvn -B test -Dtest=StartOneCut -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class StartOneCut {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        val named = System.getProperty("start.activity")
        // Without start.activity the manifest's launcher intent is used, and the !! fails if there
        // is none; otherwise an explicit intent names the class inside the app.
        val first = if (named.isNullOrEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, named)
        var count = 0
        var intent: Intent? = first
        // A value that is not a whole number throws NumberFormatException.
        val seconds = (System.getProperty("start.seconds") ?: "5").toLong()
        var elapsed = 0L
        while (elapsed < seconds * 1000) {
            // Nothing started in the last step gives a null intent, and an intent without a
            // component is skipped.
            if (intent?.component != null) {
                val activity = Robolectric.buildActivity(Class.forName(intent.component.className)
                    .asSubclass(Activity::class.java), intent).setup().get()
                // Runs posted work so the report sees the first frame's state.
                shadowOf(Looper.getMainLooper()).idle()
                report(activity, ++count)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            elapsed += 250
            // Only one started intent is taken per step, so a second one started in the same step
            // is built on the next pass; with the default 5 s there are 20 passes.
            intent = shadowOf(app).nextStartedActivity
        }
    }

    private fun report(activity: Activity, index: Int) {
        val root = activity.window.decorView
        println("activity $index: ${activity.javaClass.name}")
        texts(root).forEach { println("  text: $it") }
        // A root that was never laid out has size 0, so it is drawn at 1080×1920 instead.
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the working directory, e.g. target/start/1-MainActivity.png for the first
        // activity.
        val file = File("target/start/$index-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.path}")
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE hides its whole subtree, and blank
     * texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
