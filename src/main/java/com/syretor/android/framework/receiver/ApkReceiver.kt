/*
 * Turns system package broadcasts into this framework's own app events. It works out which package
 * is affected, maps the system action to an event action, and sends an intent with that name under
 * "package" through AppEventBroadcaster. Unlisted actions produce no event, and so do removals
 * flagged EXTRA_REPLACING.
 */
package com.syretor.android.framework.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syretor.android.framework.message.AppEventBroadcaster

/**
 * Describe:     监听应用安装接收器
 */
class ApkReceiver: BroadcastReceiver() {

    /**
     * dataString looks like "package:<name>", so the package is the text after the first colon;
     * "package:com.example.app" gives "com.example.app". ACTION_MY_PACKAGE_REPLACED carries no data:
     * the package is this app's own.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val packageName = intent?.dataString?.let {
            val pos = it.indexOf(":")
            if (pos == -1) {
                return@let null
            }
            it.substring(pos + 1)
        } ?: context?.packageName?.takeIf { intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED } ?: return
        val act = when(intent?.action) {
            Intent.ACTION_PACKAGE_ADDED -> "com.syretor.android.framework.message.event.ACTION_APP_INSTALL"
            Intent.ACTION_MY_PACKAGE_REPLACED -> "com.syretor.android.framework.message.event.ACTION_APP_REPLACED"
            Intent.ACTION_PACKAGE_REMOVED -> {
                // A removal flagged EXTRA_REPLACING is part of an update, not an uninstall, so it
                // sends no event. A missing extra defaults to false and counts as a real removal.
                if (intent?.getBooleanExtra(Intent.EXTRA_REPLACING, false) != true) {
                    "com.syretor.android.framework.message.event.ACTION_APP_REMOVE"
                } else {
                    null
                }
            }
            else -> null
        }
        if (act != null) {
            val it = Intent(act)
            // Listeners must read the affected package from the "package" extra.
            AppEventBroadcaster.putExtra(
                it, "package", packageName
            )
            AppEventBroadcaster.sendBroadcast(it)
        }
    }

}
