/*
 * Controller that builds its permission helper from the callback's activity, reading that activity
 * on the main thread. Once the controller is released, the read yields null, so no helper is
 * created. onInitialize, onShow and onHide are empty hooks for subclasses.
 */
package com.syretor.android.framework.ui.activity

import android.os.Bundle
import com.syretor.android.framework.ui.BasePermissionController
import com.syretor.android.framework.ui.permission.PermissionHelper

open class ActivityController<ViewCallback : ActivityProvider>(viewCallback: ViewCallback) : BasePermissionController<ViewCallback>(viewCallback) {
    final override fun createPermissionHelper(): PermissionHelper? {
        // Called off the main thread, this blocks until the main thread has read the activity.
        return runOnMainThreadAndWait { it.activity }?.run {
            PermissionHelper.PermissionHelperFactory.create(this, this@ActivityController)
        }
    }

    open fun onInitialize(intent: Bundle?) {}

    open fun onShow() {}

    open fun onHide() {}

}
