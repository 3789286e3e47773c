package com.jalnerel.onecut.update

import android.app.Activity
import android.app.AlertDialog
import com.jalnerel.onecut.download.AppUpdateManager
import com.jalnerel.onecut.model.AppUpdateConfig
import com.picas.onecut.R

/**
 * Shows the app update prompt of one rule: code 3 (force) can't be cancelled; code 1 (silence)
 * is not shown again once dismissed, until a new config brings a silence rule.
 */
class UpdateDialogManager {

    companion object {
        val instance: UpdateDialogManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UpdateDialogManager() }
    }

    fun show(activity: Activity, versionName: String, rule: AppUpdateConfig) {
        // rule.tipContent holds the tip lines as stored from the config, joined with ';'.
        val lines = rule.tipContent.orEmpty().split(";").filter { it.isNotEmpty() }
        val builder = AlertDialog.Builder(activity)
            .setTitle(rule.title)
            .setMessage((listOf(activity.getString(R.string.update_version, versionName)) + lines).joinToString("\n"))
            .setCancelable(rule.code != 3)
            .setPositiveButton(R.string.update_now) { _, _ -> AppUpdateManager.installOrDownload(activity) }
        if (rule.code != 3) {
            builder.setNegativeButton(R.string.update_later, null)
        }
        if (rule.code == 1) {
            builder.setOnDismissListener { UpdateConfig.instance.isNormalUpdateDialogDismiss = true }
        }
        builder.show()
    }
}
