/*
 * Ties a controller to the activity's lifetime. onCreate builds it with createPresenter and
 * initializes it with the intent extras. onResume and onPause call onShow and onHide. onDestroy
 * releases the controller and drops the reference, so any later forwarding does nothing.
 */
package com.syretor.android.framework.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Screen driven by a controller: it creates the controller and hands it the lifecycle, the
 * permission results and the results of the screens it started.
 */
abstract class SyretorMVPActivity : SyretorAppCompatActivity(), ActivityProvider {

    private var controller: ActivityController<*>? = null

    override val activity: Activity
        get() = this

    abstract fun createPresenter(): ActivityController<*>

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = createPresenter().apply { onInitialize(intent?.extras) }
    }

    override fun onResume() {
        super.onResume()
        controller?.onShow()
    }

    override fun onPause() {
        // Runs before super.onPause, mirroring onResume, where onShow runs after super.
        controller?.onHide()
        super.onPause()
    }

    override fun onDestroy() {
        controller?.release()
        controller = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        controller?.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is forwarded; the result code and data are not passed on.
        controller?.handleRationaleResult(requestCode)
    }
}
