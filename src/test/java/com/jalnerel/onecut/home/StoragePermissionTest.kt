package com.jalnerel.onecut.home

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoragePermissionTest {

    @Test
    fun addVideoAsksForStorageAndOpensThePickerOnceGranted() {
        val activity = HomeKit.editor(grant = false)
        activity.findViewById<View>(R.id.add_video).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The system's request is what opens first.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivityForResult.intent.action)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.jalnerel.onecut.filebrowser.ui.VideoPhotoActivity", picker.intent.component!!.className)
        assertEquals(100, picker.requestCode)
    }
}
