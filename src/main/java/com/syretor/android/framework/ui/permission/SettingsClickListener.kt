/*
 * Opens the settings screen for the held request on any dialog button click, whichever button was
 * pressed.
 */
package com.syretor.android.framework.ui.permission

import android.content.DialogInterface

internal class SettingsClickListener(private val request: PermissionRequest) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        PermissionRequest.openSettings(request)
    }
}
