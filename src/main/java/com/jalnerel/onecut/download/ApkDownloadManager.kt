/*
 * Decides whether an updated APK should be fetched, then downloads and records it.
 * checkAndDownload reads the stored update config from UpdateDbHelper. It stops when the network
 * is down or the config has no rules, and otherwise runs the real work off the main thread. That
 * work stops when UpdateConfig.instance.apkPath already points at an existing file. If not, it
 * cancels any transfer for the same URL and hands a fresh target file to FileSingleDownloadHelper.
 * On success the file's MD5 is checked against the stored value before apkPath is saved, and a
 * config-updated action is broadcast.
 */
package com.jalnerel.onecut.download

import android.os.AsyncTask
import android.os.Looper
import android.text.TextUtils
import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.util2.IoUtils
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util2.Md5Hasher
import com.syretor.android.framework.util2.NetworkChecker
import com.jalnerel.onecut.tool.ToolUtils
import com.jalnerel.onecut.update.UpdateConfig
import com.jalnerel.onecut.update.Utils
import com.jalnerel.onecut.update.db.UpdateDbHelper
import com.jalnerel.onecut.update.model.AppUpdateInfo
import java.io.File

// 从服务器获取数据, 本地保存数据, 供使用的下载类
object ApkDownloadManager {

    fun checkAndDownload() {
        LogWriter.writeTagged("zl---ApkDownloadManager---")
        if (!NetworkChecker.isAvailable()) {
            LogWriter.writeTagged("zl---ApkDownloadManager---")
            return
        }
        val appUpdateConfig2 = UpdateDbHelper.instance.getAppUpdateConfig()
        // A missing config also leaves rules null, so past this check appUpdateConfig2 is
        // non-null, which the !! calls inside the runnable rely on.
        val rules = appUpdateConfig2?.rules
        if (rules == null || rules.isEmpty()) {
            LogWriter.writeTagged("zl---ApkDownloadManager---")
            return
        }

        val runnable = object : Runnable {
            override fun run() {
                val oldApkPath = UpdateConfig.instance.apkPath
                // A previously recorded APK that is still on disk ends the run, so repeated calls
                // don't fetch it again.
                if (!TextUtils.isEmpty(oldApkPath) && File(oldApkPath).exists()) {
                    LogWriter.writeTagged("zl---ApkDownloadManager---")
                    return
                }
                if (TextUtils.isEmpty(appUpdateConfig2!!.apkUrl) || TextUtils.isEmpty(appUpdateConfig2.apkMd5)) {
                    LogWriter.writeTagged("zl---ApkDownloadManager---")
                    return
                }
                if (!ToolUtils.isReady()) {
                    LogWriter.writeTagged("zl---ApkDownloadManager---")
                    return
                }
                // Any transfer FileSingleDownloadHelper holds for this URL is cancelled before a
                // new one is started.
                cancelDownload(appUpdateConfig2!!)
                downloadApk(appUpdateConfig2!!, object : FileSingleDownloadHelper.FileDownloadCallback {
                    override fun onSuccess(file: File) {
                        LogWriter.writeTagged("zl---ApkDownloadManager---")
                        // The config is read again here instead of reusing the captured one, so
                        // the hash is checked against whatever MD5 is stored when the download
                        // finishes.
                        val appUpdateConfig = UpdateDbHelper.instance.getAppUpdateConfig()
                        if (!file.exists() || appUpdateConfig == null) {
                            return
                        }
                        val apkMd5 = appUpdateConfig.apkMd5
                        if (TextUtils.isEmpty(apkMd5)) {
                            return
                        }
                        val filePath = file.absolutePath
                        // apkPath is only set when the hashes match ignoring case; the broadcast
                        // below is sent either way.
                        if (apkMd5.equals(Md5Hasher.hashFile(filePath), ignoreCase = true)) {
                            UpdateConfig.instance.apkPath = filePath
                        }
                        AppEventBroadcaster.sendAction("action_app_config_updated")
                    }

                    override fun onFailure() {
                        LogWriter.writeTagged("zl---ApkDownloadManager---")
                    }

                    override fun onCancel() {
                        LogWriter.writeTagged("zl---ApkDownloadManager---")
                    }
                })
            }
        }

        // On the main thread the work is queued on AsyncTask's executor; from any other thread it
        // runs inline and the caller waits for it.
        if (Thread.currentThread() === Looper.getMainLooper().thread) {
            AsyncTask.execute(runnable)
        } else {
            runnable.run()
        }
    }

    fun cancelDownload(apkInfo: AppUpdateInfo) {
        FileSingleDownloadHelper.cancel(apkInfo.apkUrl)
    }

    fun downloadApk(apkInfo: AppUpdateInfo, callback: FileSingleDownloadHelper.FileDownloadCallback) {
        LogWriter.writeTagged("zl---ApkDownloadManager---")
        val parentDir = LogWriter.getDir("update/app")
        IoUtils.clearDir(parentDir, false)
        parentDir.mkdirs()
        // The name has second resolution, so two calls within one second produce the same file,
        // which is why an existing one is deleted first.
        val fileName = "OneCut_" + Utils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".apk"
        val apkFile = File(parentDir, fileName)
        if (apkFile.exists()) {
            apkFile.delete()
        }
        FileSingleDownloadHelper.download(apkInfo.apkUrl, apkFile, callback)
    }
}
