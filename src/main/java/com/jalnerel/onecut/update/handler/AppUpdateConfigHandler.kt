/*
 * Stores a parsed app-update config and starts an APK download when no matching file is on disk.
 * handleConfig gets an AppUpdateInfo from parseConfig and returns false only when that is null. It
 * then rewrites the app_update_config and app_update_list tables, each in its own try, so a failed
 * write is logged and the rest still runs. parseObject builds the info and picks the first
 * abi_list entry the device supports. With no picked ABI, or a stored config of the same version
 * code plus an APK whose MD5 matches, it returns true without calling
 * ApkDownloadManager.checkAndDownload.
 */
package com.jalnerel.onecut.update.handler

import android.content.ContentValues
import android.text.TextUtils
import com.syretor.android.framework.util2.LogHeaderBuilder
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util2.Md5Hasher
import com.jalnerel.onecut.download.ApkDownloadManager
import com.jalnerel.onecut.model.AppUpdateConfig
import com.jalnerel.onecut.model.DownloadFileInfo
import com.jalnerel.onecut.update.UpdateConfig
import com.jalnerel.onecut.update.db.UpdateDbHelper
import com.jalnerel.onecut.update.model.AppUpdateInfo
import org.json.JSONObject
import java.io.File

class AppUpdateConfigHandler : BaseUpdateConfigHandler<Any>(true) {

    private val logTag = "zl---AppUpdateConfigHandler---"

    override fun handleConfig(config: String): Boolean {
        LogWriter.writeTagged(logTag)

        val info: AppUpdateInfo = parseConfig(config) as AppUpdateInfo? ?: return false

        val dbHelper = UpdateDbHelper.instance

        try {
            dbHelper.execute {
                // IF NOT EXISTS keeps an existing table; the delete below then clears every row,
                // so the table holds only this config.
                execSQL("CREATE TABLE IF NOT EXISTS app_update_config (apk_version_code INTEGER, apk_version_name TEXT, gp_url TEXT, abi TEXT, apk_url TEXT, apk_md5 TEXT)")
            }
            dbHelper.execute { delete("app_update_config", null, null) }

            val cv = ContentValues().apply {
                put("apk_version_code", info.versionCode)
                put("apk_version_name", info.versionName)
                put("gp_url", info.gpUrl)
                put("abi", info.abi)
                put("apk_url", info.apkUrl)
                put("apk_md5", info.apkMd5)
            }
            dbHelper.execute { insert("app_update_config", null, cv) }

        } catch (e: Exception) {
            "storeAppUpdateConfig2DB()出现异常：--" + e.toString()
            LogWriter.writeTagged(logTag)
        }

        try {
            dbHelper.execute {
                execSQL("CREATE TABLE IF NOT EXISTS app_update_list (update_type INTEGER, target_version TEXT, target_country TEXT, tip_title TEXT, tip_content TEXT)")
            }
            // Cleared even when the new config has no rules, which leaves the list empty.
            dbHelper.execute { delete("app_update_list", null, null) }

            val rules = info.rules
            if (rules != null && !rules.isEmpty()) {
                var cv: ContentValues
                dbHelper.execute {
                    // All rules are inserted inside one execute block. parseObject always sets the
                    // three lists, possibly empty, so the !! holds for infos it builds and an
                    // empty target list is stored as an empty string.
                    for (appUpdateRule in rules) {
                        cv = ContentValues()
                        cv.put("update_type", appUpdateRule.code)
                        // Target lists are flattened with ',', as AppUpdateManager.isTargeted splits
                        // them: [100, 101] is stored as "100,101". Tip lines are joined with ';'.
                        cv.put("target_version", appUpdateRule.targetVersionList!!.joinToString(","))
                        cv.put("target_country", appUpdateRule.targetCountryList!!.joinToString(","))
                        cv.put("tip_title", appUpdateRule.title)
                        cv.put("tip_content", appUpdateRule.tipLines!!.joinToString(";"))
                        insert("app_update_list", null, cv)
                    }
                }
            }

        } catch (e: Exception) {
            "storeAppUpdateList2DB()出现异常：--" + e.toString()
            LogWriter.writeTagged(logTag)
        }

        //是否需要下载apk
        if (TextUtils.isEmpty(info.abi)) {
            // abi stays empty when no abi_list entry matched a supported ABI, so there is nothing
            // to download.
            LogWriter.writeTagged(logTag)
            return true
        }
        val sizeInfo = dbHelper.getAppUpdateConfig()
        if (sizeInfo != null && sizeInfo.versionCode == info.versionCode) {
            //mark apk 已下载
            val apkPath = UpdateConfig.instance.apkPath
            if (!TextUtils.isEmpty(apkPath)
                && File(apkPath).exists()) {
                //apk文件存在,并非是损坏的apk,用apk文件的md5和下载下来的文件的md5 比较, 如果相等,那么apk就是最新的包的apk.
                if (!TextUtils.isEmpty(info.apkMd5)
                    && Md5Hasher.hashFile(apkPath).equals(info.apkMd5)) {
                    //本地文件有已经下载好的新包的apk , 设置文件下载路径
                    UpdateConfig.instance.apkPath = apkPath
                    // Returning here skips the download; this needs the same version code, an
                    // existing file at apkPath and a non-empty MD5 equal to the file's hash.
                    return true
                }
            }
        }
        // Reached when the version code differs, the file is missing, or the MD5 is empty or
        // different.
        ApkDownloadManager.checkAndDownload()

        return true
    }

    override fun parseObject(json: JSONObject): Any {
        var q = "parseConfig()--"
        q += json

        LogWriter.writeTagged(logTag)
        val info = AppUpdateInfo()
        info.versionCode = json.getLong("apk_version_code")
        info.versionName = json.getString("apk_version_name")
        info.gpUrl = json.getString("gp_url")

        // getJSONArray, getLong and getString throw JSONException on a missing or mistyped key,
        // and nothing here catches it, so update_list and abi_list are required.
        val updateArray = json.getJSONArray("update_list")
        val length = updateArray.length()

        val appUpdateRules = ArrayList<AppUpdateConfig>()
        for (i in 0 until length) {
            val appUpdateRule = AppUpdateConfig()
            val updateObj = updateArray.getJSONObject(i)
            appUpdateRule.code = updateObj.getInt("update_type")
            // Any rule of type 1 resets the stored dismissed flag to false here in parseObject.
            if (appUpdateRule.code == 1) {
                UpdateConfig.instance.isNormalUpdateDialogDismiss = false
            }
            val codeList = updateObj.getJSONArray("target_version")
            val codes = ArrayList<Int>()
            for (j in 0 until codeList.length()) {
                codes.add(codeList.getInt(j))
            }
            appUpdateRule.targetVersionList = codes
            val names = updateObj.getJSONArray("target_country")
            val nameList = ArrayList<String>()
            for (j in 0 until names.length()) {
                nameList.add(names.getString(j))
            }
            appUpdateRule.targetCountryList = nameList
            appUpdateRule.title = updateObj.getString("tip_title")
            val tags = updateObj.getJSONArray("tip_content")
            val tagList = ArrayList<String>()
            for (j in 0 until tags.length()) {
                val value = tags.getString(j)
                tagList.add(value)
            }
            appUpdateRule.tipLines = tagList
            appUpdateRules.add(appUpdateRule)
        }
        info.rules = appUpdateRules

        val abiList = json.getJSONArray("abi_list")
        val abis = ArrayList<DownloadFileInfo>()
        // Entries are scanned in JSON order and the loop stops at the first supported one. For
        // [arm64-v8a, armeabi-v7a] on a device supporting only armeabi-v7a, the second is picked
        // and abiList holds both; on an arm64-v8a device abiList holds just the first.
        for (i in 0 until abiList.length()) {
            val fileInfo = DownloadFileInfo()
            val item = abiList.getJSONObject(i)
            val abi = item.getString("abi")
            val url = item.getString("apk_url")
            val md5 = item.getString("apk_md5")
            fileInfo.fileName = abi
            fileInfo.filePath = url
            fileInfo.fileUrl = md5
            abis.add(fileInfo)
            if (LogHeaderBuilder.getSupportedAbis().contains(abi)) { //如果当前cpu所支持的包中,包含当前abi, 取当前abi的下载地址和md5
                info.abi = abi
                info.apkUrl = url
                info.apkMd5 = md5
                break
            }
        }
        info.abiList = abis

        return info
    }

}
