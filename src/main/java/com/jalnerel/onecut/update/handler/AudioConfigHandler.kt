/*
 * Parses an audio config of music and effect categories, each with its list of audio items, and
 * stores it. handleConfig gets an AudioUpdateInfo from parseConfig and returns false when that is
 * null. It then clears the item table of every listed category before rewriting the music_category
 * and effect_category tables through saveCategories. The two category blocks have separate try
 * blocks, so a failure in one still lets the other run but makes the result false. parseObject
 * fills both lists through parseCategories, music first.
 */
package com.jalnerel.onecut.update.handler

import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.model.DownloadRecord
import com.jalnerel.onecut.model.UpdateInfo
import com.jalnerel.onecut.update.db.UpdateDbHelper
import com.jalnerel.onecut.update.model.AudioUpdateInfo
import org.json.JSONArray
import org.json.JSONObject

class AudioConfigHandler : BaseUpdateConfigHandler<Any>(true) {

    private val logTag = "zl-AudioConfigHandler--"

    override fun handleConfig(config: String): Boolean {
        LogWriter.writeTagged(logTag)

        val info: AudioUpdateInfo = parseConfig(config) as AudioUpdateInfo? ?: return false

        val dbHelper = UpdateDbHelper.instance

        // A failed delete (e.g. a new category has no item table yet) is only printed; the other
        // item tables and the category tables below are still handled.
        // Item tables are named by prefix plus category id, so category_id 7 clears
        // audio_effect_item7.
        if (!info.effectCategories!!.isEmpty()) {
            // parseObject always sets both lists, so the !! holds for infos it builds; an empty
            // list skips its loop.
            for (category in info.effectCategories!!) {
                // version code will be the table id
                try { dbHelper.execute { delete("audio_effect_item" + category.versionCode, null, null) } } catch (e: Exception) { e.printStackTrace() }
            }
        }
        if (!info.musicCategories!!.isEmpty()) {
            for (category in info.musicCategories!!) {
                // version code will be the table id
                try { dbHelper.execute { delete("audio_music_item" + category.versionCode, null, null) } } catch (e: Exception) { e.printStackTrace() }
            }
        }

        // Stays true only if both category blocks succeed; if music is saved and effect fails, the
        // music rows remain but false is returned.
        var stored = true
        //music
        try {
            dbHelper.createCategoryTable("music_category")
            // A null where clause removes every row, so each category table holds only this
            // config's categories.
            dbHelper.execute { delete("music_category", null, null) }

            // Music passes 0 and effects pass 1; otherwise the two calls differ only in table name
            // and list.
            dbHelper.saveCategories(0, "music_category",
                info.musicCategories!!)
        } catch (ex: Exception) {
            "storeMusicCategory2Db()出现异常：--" + ex.toString()
            LogWriter.writeTagged(logTag)
            stored = false
        }

        //effect
        try {
            dbHelper.createCategoryTable("effect_category")
            dbHelper.execute { delete("effect_category", null, null) }

            dbHelper.saveCategories(1, "effect_category",
                info.effectCategories!!)
        } catch (ex: Exception) {
            "storeMusicCategory2Db()出现异常：--" + ex.toString()
            LogWriter.writeTagged(logTag)
            stored = false
        }

        return stored
    }

    /**
     * Appends to the caller's list in JSON order without clearing it.
     */
    private fun parseCategories(array: JSONArray, categories:ArrayList<UpdateInfo>) {
        var updateInfo: UpdateInfo
        var downloadItems: ArrayList<DownloadRecord>

        val length = array.length()
        for (i in 0 until length) {
            updateInfo = UpdateInfo()

            val audioObj = array.getJSONObject(i)
            // Each getter throws JSONException on a missing or mistyped key; nothing here catches
            // it, so one bad category or item fails the whole parse.
            updateInfo.versionCode = audioObj.getInt("category_id")
            updateInfo.minVersionCode = audioObj.getInt("category_order")
            updateInfo.name = audioObj.getString("category_name")
            updateInfo.packageName = audioObj.getString("category_cover_url")
            updateInfo.sign = audioObj.getString("category_cover_md5")

            updateInfo.downloadUrl = audioObj.getString("category_audio_list_cover_url")
            updateInfo.md5Hash = audioObj.getString("category_audio_list_cover_md5")

            downloadItems = ArrayList()
            val itemsArray = audioObj.getJSONArray("audio_list")
            // An empty audio_list gives the category an empty item list.
            for (j in 0 until itemsArray.length()) {
                val downloadRecord = DownloadRecord()
                val obj = itemsArray.getJSONObject(j)
                downloadRecord.path = obj.getString("audio_name")
                downloadRecord.url = obj.getString("audio_fmt")
                downloadRecord.errorMessage = obj.getString("audio_url")
                downloadRecord.extra = obj.getString("audio_md5")
                downloadRecord.startTime = obj.getLong("audio_size")
                downloadRecord.endTime = obj.getLong("audio_duration")
                downloadRecord.progress = obj.getInt("audio_meter")
                downloadItems.add(downloadRecord)
            }
            updateInfo.items = downloadItems

            categories.add(updateInfo)
        }
    }

    /**
     * Both the music_category and effect_category arrays are required. An empty array gives an
     * empty list, which handleConfig still saves after clearing the table.
     */
    override fun parseObject(json: JSONObject): Any {
        LogWriter.writeTagged(logTag)
        val info = AudioUpdateInfo()

        val musicCategories = ArrayList<UpdateInfo>()
        val effectCategories = ArrayList<UpdateInfo>()

        val musicArray = json.getJSONArray("music_category")
        val effectArray = json.getJSONArray("effect_category")

        //解析数据
        parseCategories(musicArray, musicCategories)
        parseCategories(effectArray, effectCategories)

        info.musicCategories = musicCategories
        info.effectCategories = effectCategories

        return info
    }
}
