/*
 * Turns the negative-button callback into opening the permission settings screen for this request.
 */
package com.syretor.android.framework.ui.permission

class SettingsCallbackListener(private val request: PermissionRequest) : DialogFactory.NegativeListener {
    override fun onNegative() {
        PermissionRequest.openSettings(request)
    }
}
