/*
 * Shows the permission settings dialog inside its own activity. It reads a PermissionRequest from
 * its intent extra, points the request's context and listeners at itself, and shows a
 * non-cancelable AlertDialog built from the request's texts. A cancel or negative choice finishes
 * with RESULT_CANCELED, while any result arriving in onActivityResult is passed back unchanged
 * before finishing.
 */
package com.syretor.android.framework.ui.permission

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog

import com.syretor.android.framework.ui.activity.SyretorAppCompatActivity

internal class PermissionSettingsDialogHolderActivity : SyretorAppCompatActivity(),
        DialogInterface.OnCancelListener,
        DialogFactory.NegativeListener {

    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Meant to be started through getIntent; the !! throws if the extra is missing.
        val settings = intent.getParcelableExtra<PermissionRequest>(EXTRA_APP_SETTINGS)!!
        settings.context = this
        settings.activityOrFragment = this
        settings.negativeListener = this
        settings.cancelListener = this

        PermissionRequest.dialogFactories.lastOrNull()?.run {
            createDialog(SettingsCallbackListener(settings), settings.negativeListener)
        }

        val dialogBuilder = AlertDialog.Builder(settings.context)
                .setCancelable(false)
                .setTitle(settings.title)
                .setMessage(settings.rationale)
                .setPositiveButton(settings.positiveButtonText, SettingsClickListener(settings))
                .setNegativeButton(settings.negativeButtonText, settings.negativeListener
                        ?.run {
                            val listener = this
                            DelegatingClickListener(listener)
                        })

        // Kept so that onDestroy can dismiss it and it does not outlive the activity window.
        dialog = dialogBuilder.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != dialog
                && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
    }

    /**
     * A negative choice is handled the same way as a cancel.
     */
    override fun onNegative() {
        onCancel(null)
    }

    override fun onCancel(dialog: DialogInterface?) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * The result is forwarded unchanged to whoever started this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setResult(resultCode, data)
        finish()
    }

    companion object {
        const val EXTRA_APP_SETTINGS = "extra_app_settings"

        /**
         * getParcelableExtra in onCreate reads the request back under EXTRA_APP_SETTINGS.
         */
        fun getIntent(context: Context, dialog: PermissionRequest): Intent =
                Intent(context, PermissionSettingsDialogHolderActivity::class.java)
                        .putExtra(EXTRA_APP_SETTINGS, dialog)
    }
}
