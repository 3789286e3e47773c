/*
 * Builds the log header: a line with the package, version name and code; a line with the
 * manufacturer, model, Android release and SDK level; and a line with the comma-joined supported
 * ABIs. Each line ends in CRLF.
 */
package com.syretor.android.framework.util2

import android.os.Build
import com.syretor.android.framework.SyretorApplication

/**
 * The device and app lines written at the top of each log file.
 */
object LogHeaderBuilder {

    @JvmStatic
    fun getSupportedAbis(): List<String> = Build.SUPPORTED_ABIS.toList()

    @JvmStatic
    fun buildHeader(includeLocale: Boolean): String {
        val app = SyretorApplication.requireInstance
        val builder = StringBuilder()
            .append("App: ").append(app.packageName).append(" ").append(app.versionName)
            .append(" (").append(app.versionCode).append(")\r\n")
            .append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
            .append(", Android ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\r\n")
            .append("ABI: ").append(getSupportedAbis().joinToString(",")).append("\r\n")
        // With includeLocale false, the header ends after the ABI line, for example "ABI:
        // arm64-v8a,armeabi-v7a\r\n".
        if (includeLocale) builder.append("Locale: ").append(app.localeTag).append("\r\n")
        return builder.toString()
    }
}
