/*
 * Presses the editor's add-video button without storage granted and checks the three outcomes of
 * the request for external storage read and write. A grant starts the video picker for a result. A
 * denial with no rationale opens a holder activity whose dialog leads to the app's details
 * settings. A denial with a rationale starts none of the app's own screens. askFromEditor makes
 * the request, answer replays a result into the editor, and startedActions drains the recorded
 * activity starts.
 */
package com.jalnerel.onecut.framework

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.jalnerel.onecut.home.ui.MainActivity
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Storage access asked from the editor's add-video button: granted, or denied for good or to be asked again. */
@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    /**
     * Clears starts made while the editor opened, so later checks see only what the button and the
     * answer lead to.
     */
    private fun askFromEditor(): MainActivity {
        val editor = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).clearNextStartedActivities()
        editor.findViewById<View>(R.id.add_video).performClick()
        // Fails unless the button asked for exactly both storage permissions, in this order.
        assertEquals(storage.toList(), shadowOf(editor).lastRequestedPermission.requestedPermissions.toList())
        return editor
    }

    /**
     * Empties the app's started-activity queue, naming each start by its action, or by its
     * component class when it has none.
     */
    private fun startedActions() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action ?: it.component!!.className }.toList()

    /**
     * Uses the last request's code so the editor matches the answer to it; both permissions get
     * the same result.
     */
    private fun answer(editor: MainActivity, result: Int) {
        val code = shadowOf(editor).lastRequestedPermission.requestCode
        editor.onRequestPermissionsResult(code, storage, intArrayOf(result, result))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun grantOpensTheVideoPicker() {
        val editor = askFromEditor()
        // The system's request is what opens first.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(editor).nextStartedActivityForResult.intent.action)
        // Grants them in the package manager too, so a permission check after the answer agrees
        // with the result given.
        shadowOf(app).grantPermissions(*storage)
        answer(editor, PackageManager.PERMISSION_GRANTED)
        val picker = shadowOf(editor).nextStartedActivityForResult
        assertEquals("com.jalnerel.onecut.filebrowser.ui.VideoPhotoActivity", picker.intent.component!!.className)
        assertEquals(100, picker.requestCode)
    }

    @Test
    fun permanentDenialOffersTheAppSettings() {
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null))
        // Registers an activity for the details-settings intent, so that intent resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
        })
        val editor = askFromEditor()
        // No rationale was set, so the denial counts as permanent.
        answer(editor, PackageManager.PERMISSION_DENIED)
        val holderIntent = shadowOf(editor).nextStartedActivityForResult.intent
        // The editor starts a holder activity for a result; it must be created here for its dialog
        // to show.
        val holder = Robolectric.buildActivity(Class.forName(holderIntent.component!!.className).asSubclass(Activity::class.java), holderIntent).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.title_settings_dialog), dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        assertEquals(app.getString(R.string.rationale_ask_again), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(startedActions().contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS))
    }

    @Test
    fun denialThatMayBeAskedAgainOpensNothing() {
        val editor = askFromEditor()
        // With a rationale to show, the denial may be asked again.
        storage.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        answer(editor, PackageManager.PERMISSION_DENIED)
        // Only app components, whose names start with com., are checked; system actions such as
        // the request screen may still be queued.
        assertEquals(emptyList<String>(), startedActions().filter { it.startsWith("com.") })
    }
}
