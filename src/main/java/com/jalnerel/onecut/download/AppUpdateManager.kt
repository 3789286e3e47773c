/*
 * Decides whether to offer an app update and, on request, installs an already downloaded package
 * or falls back to the app store. checkUpdate reads the stored update config and stops unless the
 * local version code ranks below the remote one. It then sorts the config's rules by code and
 * passes each rule that fits this install and locale to UpdateDialogManager, and the normal rule
 * is further limited to one try per four hours within a daytime window. installOrDownload reads
 * the same config and a saved package path, hands a package whose MD5 matches the config to the
 * system installer, and otherwise opens the app store when the network is up. The two entry points
 * share state only through UpdateDbHelper and UpdateConfig.
 */
package com.jalnerel.onecut.download

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.widget.Toast
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util2.Md5Hasher
import com.syretor.android.framework.util2.NetworkChecker
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.model.AppUpdateConfig
import com.jalnerel.onecut.tool.ToolUtils
import com.jalnerel.onecut.update.UpdateConfig
import com.jalnerel.onecut.update.UpdateDialogManager
import com.jalnerel.onecut.update.Utils
import com.jalnerel.onecut.update.db.UpdateDbHelper
import com.jalnerel.onecut.util.LocaleUtils
import com.picas.onecut.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 此类功能：应用升级管理
 */
class AppUpdateManager {

    companion object {
        /**
         * Built once, under a lock, on the first read of instance.
         */
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AppUpdateManager()
        }
        val instance: AppUpdateManager by instanceLazy

        @JvmStatic
        fun checkUpdate(context: Context) {
            LogWriter.writeTagged("zl---AppUpdateManager---")
            // With no stored config there is nothing to compare against, so nothing is offered.
            val appUpdateConfig = UpdateDbHelper.instance.getAppUpdateConfig() ?: return
            val remoteVersionCode = appUpdateConfig.versionCode
            val localVersionCode = OneCut.instance.versionCode.toString()
            // Stops when compareVersions(local, remote) returns zero or a positive value, so only
            // a negative result goes on to the rules.
            if (Utils.compareVersions(localVersionCode, remoteVersionCode.toString()) >= 0) {
                return
            }
            // 策略列表
            val rules = appUpdateConfig.rules

            if (rules.isNullOrEmpty()) {
                LogWriter.writeTagged("zl---AppUpdateManager---")
                return
            }

            var normalRule: AppUpdateConfig? = null
            var forceRule: AppUpdateConfig? = null
            var silenceRule: AppUpdateConfig? = null

            // Each code keeps the last matching rule, so two rules with code 3 leave the second as
            // forceRule, and rules with any other code are ignored.
            for (rule in rules) {
                val ruleCode = rule.code
                when (ruleCode) {
                    3 -> forceRule = rule
                    2 -> normalRule = rule
                    1 -> silenceRule = rule
                    else -> {  }
                }
            }

            // The !! throws if the config has no versionName, even though the rules were already
            // found.
            val versionName = appUpdateConfig.versionName!!

            // The three rule blocks run one after another and do not exclude each other, so one
            // call can request more than one dialog.
            if (forceRule != null && context is MainActivity) {
                if (isTargeted(forceRule)) {
                    UpdateDialogManager.instance.show(context, versionName, forceRule)
                }
            }

            if (normalRule != null) {
                LogWriter.writeTagged("zl---AppUpdateManager---")
                val lastHalfForceUpdateTime = UpdateConfig.instance.halfForceUpdateTime
                // Zero means no earlier attempt. The elapsed milliseconds are divided by one hour
                // in integer math, so 3h59m gives 3 and is skipped while 4h00m gives 4 and passes.
                if (lastHalfForceUpdateTime == 0L || (System.currentTimeMillis()- lastHalfForceUpdateTime)/ AlarmManager.INTERVAL_HOUR >= 4) {

                    val date = Date(System.currentTimeMillis())
                    val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        Locale.getDefault(Locale.Category.DISPLAY)
                    else
                        Locale.getDefault()

                    // "HH" gives the hour as two digits from 00 to 23, so "09" becomes 9.
                    val currentTime = SimpleDateFormat("HH", locale).format(date)
                    val hourOfDay = currentTime.toInt()
                    // The range includes both ends, so 19:59 passes and 20:00 does not.
                    if (hourOfDay in 9..19) {
                        // The time is saved before the context and targeting checks, so a call
                        // from another screen or a non-targeted install still starts the four-hour
                        // wait.
                        UpdateConfig.instance.halfForceUpdateTime = System.currentTimeMillis()
                        if (context is MainActivity) {
                            if (isTargeted(normalRule)) {
                                LogWriter.writeTagged("zl---AppUpdateManager---")
                                UpdateDialogManager.instance.show(context, versionName,  normalRule)
                            }
                        }
                    }
                    else {
                        LogWriter.writeTagged("zl---AppUpdateManager---")
                    }
                }
                else {
                    LogWriter.writeTagged("zl---AppUpdateManager---")
                }
            }

            if (silenceRule != null) {
                // Once isNormalUpdateDialogDismiss is set, the silence rule is no longer offered.
                if (!UpdateConfig.instance.isNormalUpdateDialogDismiss) {
                    if (isTargeted(silenceRule)) {
                        UpdateDialogManager.instance.show(context as Activity, versionName,  silenceRule)
                    }
                }
            }
        }

        //APP升级规则版本控制
        private fun isTargeted(rule: AppUpdateConfig): Boolean {
            // targetVersions holds comma-separated version codes, and an empty value targets every
            // version. The isEmpty check is needed because splitting "" yields [""].
            val ruleVersion = rule.targetVersions!!
            val curVersion = OneCut.instance.versionCode.toString()
            val versions = ruleVersion.split(",")
            if (!TextUtils.isEmpty(ruleVersion) && !versions.contains(curVersion)) {
                return false
            }

            //目标语言列表
            val targetLangs = rule.targetCountries!!
            val targetLangList = targetLangs.split(",")
            val localeTag = LocaleUtils.localeTag
            if (!TextUtils.isEmpty(targetLangs) && !targetLangList.contains(localeTag)) {

                // If the full tag is not listed, an entry that merely contains the language code
                // as a substring still matches, so for example "fr,de" accepts a language code of
                // "de".
                for (i in 0 until targetLangList.size) {
                    val locale = targetLangList[i]
                    if (locale.contains(LocaleUtils.languageCode)) {
                        return true
                    }
                }

                return false
            }
            return true
        }

        @JvmStatic
        fun installOrDownload(context: Context) {

            LogWriter.writeTagged("zl---AppUpdateManager---")

            // Without a config there is no MD5 to check the package against, so neither install
            // nor store is tried.
            val appUpdateConfig = UpdateDbHelper.instance.getAppUpdateConfig() ?: return

            val config = UpdateConfig.instance
            val apkPath = config.apkPath

            if (!TextUtils.isEmpty(apkPath)) {
                val md5 = Md5Hasher.hashFile(apkPath)
                val apkMd5 = appUpdateConfig.apkMd5
                // The hash is compared ignoring case, so an upper-case and a lower-case hex digest
                // of the same file match.
                if (md5.equals(apkMd5, true)) {

                    LogWriter.writeTagged("zl---AppUpdateManager---")

                    val file = File(apkPath)

                    if (file.exists()) {
                        try {

                            ToolUtils.makeExecutable(file)

                            var uri = Uri.fromFile(file)

                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(OneCut.context, "com.jalnerel.onecut.fileprovider", file)
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }

                            intent.setDataAndType(uri, "application/vnd.android.package-archive")
                            OneCut.context.startActivity(intent)

                        } catch (e: IllegalArgumentException) {
                            // FileProvider.getUriForFile throws IllegalArgumentException when the
                            // file lies outside the provider's configured paths.
                            e.printStackTrace()
                        }
                    }
                    // A matching hash returns here whether or not the install started, so the
                    // store fallback is reached only when there is no path or the hash differs.
                    return
                }
            }

            if (!NetworkChecker.isNetworkAvailable()) {
                Toast.makeText(context, context.getString(R.string.network_error_tip), Toast.LENGTH_SHORT).show()
                return
            }

            LogWriter.writeTagged("zl---AppUpdateManager---")
            val packageName = OneCut.context.packageName
            // Opens the store page for this app's own package name.
            ToolUtils.openAppStore(packageName)

        }
    }
}
