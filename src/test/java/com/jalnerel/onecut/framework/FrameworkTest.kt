/*
 * Checks the framework pieces the app start depends on. The app event bus must deliver an action
 * only to that action's listeners, and the app's locale resolver must map a requested locale to a
 * supported one or keep it. A SyretorActivity must also get a density that makes the screen 360 dp
 * wide.
 */
package com.jalnerel.onecut.framework

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import com.jalnerel.onecut.OneCut
import com.syretor.android.framework.locale.LocaleHelper
import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.ui.activity.SyretorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The framework rules the start rests on: the app event bus, the app's locale and density. */
@RunWith(RobolectricTestRunner::class)
class FrameworkTest {
    private val app get() = RuntimeEnvironment.getApplication() as OneCut

    @Test
    fun appEventReachesTheListenersOfItsActionOnly() {
        val got = mutableListOf<String>()
        AppEventBroadcaster.addListener("action_click_project") { _, intent -> got += "click " + intent.getStringExtra("time") }
        AppEventBroadcaster.addListener("action_create_project") { _, _ -> got += "create" }
        AppEventBroadcaster.sendActionWithExtras("action_click_project", mapOf("time" to "42"))
        // An action with no listener added makes sendBroadcast return false.
        assertEquals(false, AppEventBroadcaster.sendBroadcast(Intent("action_not_declared")))
        // Delivery is queued on the main looper, so listeners run only here, and the create
        // listener never fires.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("click 42"), got)
    }

    @Test
    fun contextTakesTheClosestSupportedLocaleOrKeepsItsOwn() {
        // Gives the app a configuration with locale, wraps that context with the app's resolver
        // and returns the first locale of the result.
        fun wrapped(locale: Locale): Locale {
            val configuration = Configuration(app.resources.configuration).apply { setLocale(locale) }
            val context: Context = app.createConfigurationContext(configuration)
            return LocaleHelper.wrapContext(context, app.localeResolver)!!.resources.configuration.locales[0]
        }
        assertEquals(Locale("zh", "TW"), wrapped(Locale.TRADITIONAL_CHINESE))
        // The resolver turns British English into plain en with an empty country, so the wrapped
        // locale keeps language en but is no longer Locale.UK.
        assertEquals(Locale("en", ""), app.localeResolver!!(app, listOf(Locale.UK)))
        assertEquals("en", wrapped(Locale.UK).language)
        assertTrue(wrapped(Locale.UK) != Locale.UK)
        // French is returned unchanged, the case where the context keeps its own locale.
        assertEquals(Locale.FRANCE, wrapped(Locale.FRANCE))
    }

    @Test
    fun screenWidthSpans360Dp() {
        val activity = Robolectric.buildActivity(SyretorActivity::class.java).setup().get()
        val metrics = activity.resources.displayMetrics
        // Density is set so that widthPixels / density is 360; a 720 px wide screen gives density
        // 2 and densityDpi 320.
        assertEquals(metrics.widthPixels / 360f, metrics.density, 0.001f)
        assertEquals((160 * metrics.density).toInt(), metrics.densityDpi)
        // Density 1 here would mean the default density was left in place.
        assertTrue(metrics.density != 1f)
        assertFalse(activity.isFinishing)
    }
}
