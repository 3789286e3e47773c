/*
 * Sets up the app's process-wide services when the app starts: density scaling, cache warm-up for
 * MainUpdater, and a crash handler and log callback for the native FFmpeg library. It also manages
 * the crash log, either clearing it after an upgrade or uploading it in the background. The
 * companion reads the running instance from the framework. The single debugEnabled flag drives
 * both isDebugMode and native logging.
 */
package com.jalnerel.onecut

import android.content.Context
import android.os.AsyncTask
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.cache.CacheWarmer
import com.syretor.android.framework.ui.activity.DensityScaler
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util2.NetworkChecker
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.update2.MainUpdater
import com.jalnerel.onecut.util.CrashLogUploader
import com.jalnerel.onecut.util.LocaleUtils
import java.io.File
import java.util.Locale

class OneCut : SyretorApplication() {
    companion object {

        val instance: OneCut
            /**
             * The `as` cast throws if the framework's stored application is not a OneCut.
             */
            @JvmName("requireInstance") get() = SyretorApplication.getAppInstance() as OneCut

        fun getInstance(): OneCut = instance

        val context: Context
            get() = instance.applicationContext

        val appContext: Context
            get() = instance.applicationContext
    }

    var debugEnabled = false

    override val localeResolver: ((Context, List<Locale>) -> Locale?)?
        get() = LocaleUtils::findBestLocale

    override val isDebugMode: Boolean
        get() = debugEnabled

    override fun onCreate() {
        super.onCreate()
        DensityScaler.applyDensity(this)
        CacheWarmer.warmUp(MainUpdater::class.java)

        // FFmpeg
        val nativeDir = File(LogWriter.getLogDir(), "native_dir")
        // The directory is created before its path is handed to the native crash handler.
        if (!nativeDir.exists()) {
            nativeDir.mkdirs()
        }

        FFmpeg.registerCrashHandler(nativeDir.absolutePath)
        // native log lines are only written out while debugging
        FFmpeg.setLogCallback { _, msg ->
            if (debugEnabled) {
                LogWriter.buildTag(6, msg)
            }
        }

        val crashLogUploader = CrashLogUploader()
        val versionCode = OneCut.instance.versionCode
        // With nothing stored yet, the saved version is 10000. A higher running versionCode means
        // a newer build. If a crash log file exists, it is deleted, the new version is stored, and
        // onCreate returns before the upload check. Without a log file, the stored version is left
        // unchanged and the upload check still runs.
        if (versionCode > MainConfig.instance.getVersionCode()) {
            val file = LogWriter.getCrashLogFile()
            if (file.exists()) {
                file.delete()
                MainConfig.instance.setVersionCode(OneCut.instance.versionCode)
                return
            }
        }

        // The upload runs off the main thread on AsyncTask's serial executor. It starts only when
        // the network is available and the uploader reports that an upload is due.
        if (NetworkChecker.isAvailable()) {
            if (crashLogUploader.isUploadDue()) {
                AsyncTask.execute(CrashLogUploader.BackgroundRunnable(crashLogUploader))
            }
        }
    }

    /**
     * Builds a new set on each call; the result holds nine distinct action names.
     */
    override fun getMessageFilters(): Set<String> {
        val actions = HashSet<String>()
        actions.add("action_media_select_data")
        actions.add("action_media_directory_item_data")
        actions.add("action_media_video_fragment")
        actions.add("action_media_video_fragment")
        actions.add("action_media_video_fragment")
        actions.add("action_click_project")
        actions.add("action_create_project")
        actions.add("action_app_config_updated")
        actions.add("action_media_directory")
        actions.add("action_export")
        actions.add("action_export_progress")
        return actions
    }

    override fun onVersionUpdated(oldVersionCode: Long) {
        super.onVersionUpdated(oldVersionCode)
        // Runs after the framework's own handling and records the previous version code in
        // MainConfig.
        MainConfig.instance.setOldVersion(oldVersionCode)
    }

}
