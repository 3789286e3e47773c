/*
 * Creates a permission helper on the first request and forwards permission requests, system
 * results and rationale dismissals to it. Results and rationale calls are ignored until a request
 * has produced a helper. After release() the helper is dropped, so the next request builds a new
 * one.
 */
package com.syretor.android.framework.ui

import com.syretor.android.framework.ui.permission.PermissionHelper

abstract class BasePermissionController<ViewCallback : UiCallback>(viewCallback: ViewCallback) : BaseViewController<ViewCallback>(viewCallback) {

    /**
     * May return null. The request is then skipped, and the next request calls this again.
     */
    abstract fun createPermissionHelper(): PermissionHelper?

    private var permissionHelper: PermissionHelper? = null

    fun requestPermissions(rationale: String, vararg permissions: String) {
        // Uses the fixed request code 150. That same code comes back in handlePermissionResult.
        requestPermissionsWithCode(150, rationale, *permissions)
    }

    fun requestPermissionsWithCode(requestCode: Int, rationale: String, vararg permissions: String) {
        // Builds the helper only when none is held. A null result leaves the field null for a
        // retry on the next call.
        permissionHelper
            ?: kotlin.run {
                permissionHelper = createPermissionHelper()
            }
        permissionHelper?.run {
            // Runs before the request so that a dialog factory is in place when the helper needs
            // one.
            registerDialogFactory()
            requestPermissions(requestCode, rationale, true, *permissions)
        }
    }

    fun handlePermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        permissionHelper?.run {
            onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun handleRationaleResult(requestCode: Int) {
        permissionHelper?.run {
            onRationaleDismissed(requestCode)
        }
    }

    override fun release() {
        super.release()
        // Cleared after super.release(), which has already unregistered the dialog factory.
        permissionHelper = null
    }
    
}
