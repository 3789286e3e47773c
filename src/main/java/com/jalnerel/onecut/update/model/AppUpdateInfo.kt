/*
 * Holds one parsed app-update config: version, gp_url, rules, abi_list entries, and the ABI, URL
 * and MD5 picked for this device, which stay empty when none matched.
 */
package com.jalnerel.onecut.update.model

import com.jalnerel.onecut.model.AppUpdateConfig
import com.jalnerel.onecut.model.DownloadFileInfo

class AppUpdateInfo {
    var versionCode: Long? = null
    var versionName: String? = null
    var gpUrl: String? = null
    var rules : ArrayList<AppUpdateConfig>? = null
    var abiList : ArrayList<DownloadFileInfo>? = null
    var abi : String = "" //当前包所使用的cpu架构
    var apkUrl : String = "" //当前cpu架构所对应的下载地址
    var apkMd5 : String = "" //当前cpu所对应的md5
}
