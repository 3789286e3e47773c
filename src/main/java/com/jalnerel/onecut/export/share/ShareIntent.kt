package com.jalnerel.onecut.export.share

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * ACTION_SEND of one stream, aimed at one app when it is installed, through a chooser.
 */
class ShareIntent private constructor(private val activity: Activity, private val intent: Intent,
                                      private val chooserTitle: String) {

    fun send() {
        activity.startActivity(Intent.createChooser(intent, chooserTitle))
    }

    class Builder(private val activity: Activity) {
        var type = "*/*"
        var uri: Uri? = null
        var chooserTitle = ""
        private var packageName = ""
        private var className = ""

        /**
         * An empty className lets any activity of the package take the share.
         */
        fun target(packageName: String, className: String) {
            this.packageName = packageName
            this.className = className
        }

        fun build(): ShareIntent {
            val intent = Intent(Intent.ACTION_SEND)
                    .setType(type)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Aimed at the target app only when it can take the share; otherwise every app may.
            if (packageName.isNotEmpty() &&
                    activity.packageManager.queryIntentActivities(Intent(intent).setPackage(packageName), 0).isNotEmpty()) {
                if (className.isEmpty()) intent.setPackage(packageName) else intent.setClassName(packageName, className)
            }
            return ShareIntent(activity, intent, chooserTitle)
        }
    }
}
