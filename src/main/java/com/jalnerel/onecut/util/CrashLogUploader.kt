/*
 * Collects the Java crash log, the native crash log and the entries of a native_dir folder, zips
 * them and posts the zip with product and version fields. BackgroundRunnable runs the upload with
 * retries and stores the time of a successful run in MainConfig, and isUploadDue reads that time
 * back. Source logs are deleted only after the server reports success. retryCount lives on the
 * uploader and is only ever incremented, so the three-attempt limit counts across every run of the
 * same instance.
 */
package com.jalnerel.onecut.util

import android.app.AlarmManager
import com.syretor.android.framework.network.NetworkClient
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.AppUrls
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.setting.feedback.email.LogZipper
import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**Upload the crash log files and inner native log files to server.
 */
class CrashLogUploader {

    /**
     * Declared as a nested class rather than an inner one, so it takes the uploader as an
     * argument, but Kotlin still lets it call the private uploadCrashLogs and change retryCount.
     */
    class BackgroundRunnable(uploader: CrashLogUploader) : Runnable {

        private val uploader: CrashLogUploader

        init {
            this.uploader = uploader
        }

        override fun run() {
            // The do-while always makes one attempt, and starting from 0 it stops after three
            // failures, when retryCount climbs 1, 2, 3.
            do {
                val isUploadSuccess: Boolean = this.uploader.uploadCrashLogs()
                if (isUploadSuccess) {
                    val currentTime: Long = System.currentTimeMillis()
                    // The time is saved only on success, so isUploadDue stays true after failed
                    // runs.
                    MainConfig.instance.crashLogUploadTime = currentTime
                    break
                }
                uploader.retryCount++
            } while (uploader.retryCount < 3)
            // if (retryCount >= 3), the crash files remain there until next time upload due
        }
    }

    private var retryCount: Int = 0


    /** check the time to determine if it should take action to upload crash log to server
     */
    @Synchronized
    fun isUploadDue(): Boolean {
        val lastReviewTime: Long = MainConfig.instance.crashLogUploadTime
        // For example, a stored time of 1,000 ms and a current time of 86,401,000 ms give exactly
        // INTERVAL_DAY, which counts as due. Because of abs, a stored time a day or more ahead of
        // now is also due.
        val duration: Long = System.currentTimeMillis() - lastReviewTime
        // one day in milliseconds
        return Math.abs(duration) >= AlarmManager.INTERVAL_DAY
    }


    /** Upload the crash log files and inner native log files to server.
     */
    @Synchronized
    private fun uploadCrashLogs(): Boolean {
        val crashLogFile: File = LogWriter.crashLogFile
        val nativeCrashLogFile: File = LogWriter.getLogFile(
                "native_crash.log")
        StringBuilder("nativeCrashLogFile:").append(nativeCrashLogFile.absolutePath)
        LogWriter.writeMessage("jd-CrashLogUploadManager--")
        val nativeCrashLogDir: File = File(LogWriter.logDir,
                "native_dir")
        val isExists: Boolean = (crashLogFile.exists() || nativeCrashLogFile.exists()
                || nativeCrashLogDir.exists())
        // Counting "nothing to send" as success lets the runnable record an upload time without
        // contacting the server.
        if (!isExists) {
            // has no crash logs
            return true
        }

        val logFiles: ArrayList<File> = ArrayList()
        if (crashLogFile.exists() && crashLogFile.length() != 0L) {
            logFiles.add(crashLogFile)
        }
        if (nativeCrashLogFile.exists() && nativeCrashLogFile.length() != 0L) {
            logFiles.add(nativeCrashLogFile)
        }
        if (nativeCrashLogDir.exists()) {
            val nativeDirLogFiles: Array<File> = nativeCrashLogDir.listFiles()
            if (nativeDirLogFiles.size != 0) {
                for (file in nativeDirLogFiles) {
                    logFiles.add(file)
                }
            }
        }
        // Reached when the two log files exist but are empty and native_dir has no entries.
        if (logFiles.isEmpty()) {
            return true
        }

        val zipFile: File = File(LogWriter.crashLogFile.parentFile,
                "crash.zip")
        try {
            // A zipping failure returns false before any post, so the runnable tries again.
            LogZipper.zipFiles(logFiles, zipFile)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        val crashLogUrl: String = AppUrls.crashLogUrl
        val paramsMap: HashMap<String, String> = HashMap()
        paramsMap.put("product", "OneCut")
        paramsMap.put("version", OneCut.instance.versionCode.toString())
        paramsMap.put("lan", "")
        paramsMap.put("country", "")
        try {
            val response = NetworkClient.instance.
                    post(crashLogUrl, paramsMap, "file", zipFile)
            if (response.isSuccess) {
                // The sources go only after the server accepts them, so on failure they stay in
                // place for the next attempt.
                crashLogFile.delete()
                nativeCrashLogFile.delete()
                nativeCrashLogDir.deleteRecursively()
            } else {
                return false
            }
        } catch (e: Exception) {
            return false
        } finally {
            // Runs after success, failure or exception alike, so each attempt builds a fresh zip.
            zipFile.delete()
        }
        return true
    }


}
