package com.jalnerel.onecut.tool

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.jalnerel.onecut.OneCut
import java.io.File

/**
 * Intents started from the application context (hence NEW_TASK) and storage checks.
 */
object ToolUtils {

    fun openUrl(url: String) {
        OneCut.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Lets the package installer read the downloaded APK and walk down to it.
     */
    fun makeExecutable(file: File) {
        var f: File? = file
        while (f != null && f.setReadable(true, false)) {
            f.setExecutable(true, false)
            f = f.parentFile
        }
    }

    fun openAppStore(packageName: String) {
        try {
            openUrl("market://details?id=$packageName")
        } catch (e: ActivityNotFoundException) {
            openUrl("https://play.google.com/store/apps/details?id=$packageName")
        }
    }

    /**
     * True when external storage is mounted and writable.
     */
    fun isReady(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}
