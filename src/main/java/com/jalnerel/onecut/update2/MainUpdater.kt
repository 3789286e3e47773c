/*
 * Fetches the main update config through CachedFetcher when UpdateConfig says a check is due, and
 * stores it with MainUpdateConfigHandler. It then reads the main config entries back from the
 * database. For each entry whose lastVersion is older than its version, it asks the factory for a
 * handler, downloads that entry's config, and passes the body to the handler. Multi-language
 * handlers get a locale path segment. downloadConfig retries failed requests and then falls back
 * to English.
 */
package com.jalnerel.onecut.update2

import android.text.TextUtils
import com.syretor.android.framework.cache.CachedFetcher
import com.syretor.android.framework.cache.FetchResult
import com.syretor.android.framework.network.NetworkClient
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.AppUrls
import com.jalnerel.onecut.update.UpdateConfig
import com.jalnerel.onecut.update.Utils
import com.jalnerel.onecut.update.db.UpdateDbHelper
import com.jalnerel.onecut.update.handler.BaseUpdateConfigHandler
import com.jalnerel.onecut.update.handler.MainUpdateConfigHandler
import com.jalnerel.onecut.util.LocaleUtils

/**
 * 更新主配置文件
 *
 */
class MainUpdater : CachedFetcher() {

    private val TAG = "zl---MainUpdater---"
    /**
     * Read once when the instance is created; shouldFetch returns this stored value.
     */
    private var updateAvailable = UpdateConfig.instance.shouldCheckUpdate()

    private var updateUrl = AppUrls.mainConfigUrl

    override fun shouldFetch(): Boolean = updateAvailable
    override fun getUrl(): String? = updateUrl

    override fun onResult(result: FetchResult) {
        LogWriter.writeTagged(TAG)
        // Any non-success status skips both the main config update and the per-entry downloads.
        if (result.status == FetchResult.STATUS_SUCCESS) {
            LogWriter.writeTagged(TAG)
            val handler = MainUpdateConfigHandler()
            handler.updateConfig(result.data)
            LogWriter.writeTagged(TAG)

            val infos = UpdateDbHelper.instance.getMainConfig()
            if (!infos.isEmpty()) {
                for (info in infos) {
                    // Both version fields must be non-null or !! throws; a result below 0 marks
                    // the entry as outdated.
                    if (Utils.compareVersions(info.lastVersion!!, info.version!!) < 0) { //需要更新
                        val locale = LocaleUtils.localeTag
                        // Entries with no matching handler are skipped.
                        val factory = BaseUpdateConfigHandler.ConfigHandlerFactory.create(info) ?: continue

                        LogWriter.writeTagged(TAG)
                        // The argument is evaluated before updateConfig runs. A null download
                        // reaches continue, so the handler is not called. A null tag makes !!
                        // throw out of onResult instead. The also block returns the body
                        // unchanged.
                        factory.updateConfig(
                                downloadConfig(info.url!!, 0, if (factory.isMultiLan) locale else null)
                                        ?.also {
                                            LogWriter.writeTagged(TAG)
                                            // a downloaded config requires a tag
                                            info.tag!!
                                        } ?: continue
                        )
                    }
                }
            }
        }
    }

    /**
     * Each language gets three tries (retry 0, 1, 2). When the count passes 2 with a non-English
     * language, it restarts at 0 with "en"; otherwise it returns null. Example: "de" fails three
     * times, then "en" gets three tries, so there are at most six requests.
     */
    private fun downloadConfig(location: String, retryCount: Int, lan: String?): String? {
        var retry = retryCount
        var language = lan
        if (retry > 2) {
            if (language === null || "en" == language) {
                return null
            }
            language = "en"
            retry = 0
        }

        // The language is added as the last path segment: "cfg" with "en" becomes "cfg/en", and
        // "cfg/" becomes "cfg/en" without a double slash.
        val url = if (language !== null) {
            location +
                    if (location.endsWith("/")) {
                        language
                    } else {
                        '/' + language
                    }
        } else {
            location
        }
        LogWriter.writeTagged(TAG)
        return try {
            val body = NetworkClient.getInstance().get(url).body()
            // A null or empty body returns null with no retry. A body containing "<Error>" or "Not
            // Found" counts as a failure and is retried.
            if (body != null && !TextUtils.isEmpty(body)) {
                if (body.contains("<Error>") || body.contains("Not Found")) {
                    downloadConfig(location, retry + 1, language)
                } else {
                    body
                }
            } else {
                null
            }
        } catch (e: Exception) {
            LogWriter.writeTagged(TAG)
            // Any exception from the request is also retried, under the same counter, so the
            // recursion stays bounded.
            downloadConfig(location, retry + 1, language)
        }
    }
}
