/*
 * Builds the settings intent that opens this app's details page, falling back to the top-level
 * Settings screen when no activity can handle it; the two small helpers are reused by
 * PermissionRequest.
 */
package com.syretor.android.framework.ui.permission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

object PermissionIntents {
    @JvmStatic
    fun settingsIntent(context: Context): Intent {
        // The package-scheme URI names this app, so the details page opens for it rather than on a
        // list of apps.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
        }
        if (isResolvable(context.packageManager, intent)) {
            return intent
        }
        return Intent(Settings.ACTION_SETTINGS)
    }

    @JvmStatic
    internal fun contains(manufacturer: String, find: String): Boolean {
        return manufacturer.contains(find)
    }

    @JvmStatic
    internal fun isResolvable(packageManager: PackageManager, intent: Intent): Boolean {
        val info = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)
        // This evaluates as (size ?: 0) > 0, so a null or empty result counts as unresolvable.
        return info?.size ?: 0 > 0
    }
}
