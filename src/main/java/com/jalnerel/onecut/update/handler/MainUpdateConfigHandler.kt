/*
 * Applies the server's main config, which lists one entry per tag with a version and URL, to the
 * main_config table. handleConfig parses the JSON through parseConfig and parseObject, then stores
 * the check interval in UpdateConfig. It then merges the entries: an empty table gets them all
 * through createLocalMainConfig. Otherwise matching tags are updated and new tags inserted inside
 * one transaction. Rows whose tags are absent from the new list are left as they are.
 */
package com.jalnerel.onecut.update.handler

import android.text.TextUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.model.UpdateItem
import com.jalnerel.onecut.update.UpdateConfig
import com.jalnerel.onecut.update.Utils
import com.jalnerel.onecut.update.db.UpdateDbHelper
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 更新 主配置文件
 */
class MainUpdateConfigHandler : BaseUpdateConfigHandler<Any>(false) {

    private val logTag = "zl---MainUpdateConfigHandler---"

    override fun handleConfig(json: String): Boolean {
        "handleConfig()--$json"
        LogWriter.writeTagged(logTag)
        // A parse failure yields null here, and the handler reports false without touching
        // UpdateConfig or the database.
        val config = parseConfig(json) as UpdateConfig?
        if (config == null) {
            return false
        }
        // parseObject always sets checkInterval and updateItems from required keys, so after a
        // successful parse neither !! fails.
        UpdateConfig.instance.setBgCheckInterval(config.checkInterval!!)
        LogWriter.writeTagged(logTag)

        val updateItems = config.updateItems!!
        if (!updateItems.isEmpty()) {
            val dbHelper = UpdateDbHelper.instance
            val dbConfigs = dbHelper.getMainConfig()
            if (dbConfigs.isEmpty()) {
                dbHelper.createLocalMainConfig(updateItems)
            } else {
                // Each row write catches its own exceptions, so one bad row is logged and the rest
                // of the transaction still goes through.
                dbHelper.use { transaction {
                    for (updateItem in updateItems) {
                        for (dbItem in dbConfigs) {
                            if (updateItem.tag == dbItem.tag) {
                                // lastVersion becomes the default version string when
                                // Utils.compareVersions(stored, incoming) is positive; otherwise
                                // it keeps the stored version, so the row remembers the version it
                                // replaces.
                                updateItem.lastVersion = if (Utils.compareVersions(dbItem.version!!, updateItem.version!!) > 0) "201808010000" else dbItem.version
                                try {
                                    update(
                                        "main_config",
                                        "tag" to updateItem.tag,
                                        "version" to updateItem.version,
                                        "url" to updateItem.url,
                                        "lastVersion" to updateItem.lastVersion
                                    ).whereSimple("tag = ?", updateItem.tag!!).exec()
                                } catch (e: Exception) {
                                    LogWriter.writeTagged(logTag)
                                }
                            }
                        }
                        // Tags not yet in the table are inserted with the default lastVersion.
                        if (dbConfigs.none { it.tag == updateItem.tag }) {
                            updateItem.lastVersion = "201808010000"
                            try {
                                insert(
                                    "main_config",
                                    "tag" to updateItem.tag,
                                    "version" to updateItem.version,
                                    "url" to updateItem.url,
                                    "lastVersion" to updateItem.lastVersion
                                )
                            } catch (e: Exception) {
                                LogWriter.writeTagged(logTag)
                            }
                        }
                    }
                } }
            }
        }
        // An empty config_list still counts as success, since the interval was already saved.
        return true
    }

    @Throws(JSONException::class)
    override fun parseObject(jsonObject: JSONObject): Any? {
        LogWriter.writeTagged(logTag)
        val config = UpdateConfig()
        // getInt, getJSONArray and getString throw JSONException when a key is missing, and
        // parseConfig turns that into null.
        config.checkInterval = jsonObject.getInt("check_time")
        val configListArray: JSONArray = jsonObject.getJSONArray("config_list")
        val length = configListArray.length()
        val updateItems = ArrayList<UpdateItem>()
        for (i in 0 until length) {
            val updateItem = UpdateItem()
            val item = configListArray.getJSONObject(i)
            updateItem.tag = item.getString("tag")
            var version = item.getString("version")
            // An empty version string falls back to the same default used for lastVersion.
            if (TextUtils.isEmpty(version)) {
                version = "201808010000"
            }
            updateItem.version = version
            updateItem.url = item.getString("url")
            updateItems.add(updateItem)
        }
        config.updateItems = updateItems
        return config
    }
}
