/*
 * Keeps downloaded update and catalog data in the SQLite database update.db and reads it back into
 * model objects. Only main_config is made when the database is created; the app update tables,
 * category tables and per-category audio tables are made later, on demand, each with an
 * if-not-exists check. Writes run either as function objects of type (SQLiteDatabase) -> … handed
 * to withDatabase, or as methods that call withDatabase themselves. Readers scan a whole table,
 * copy each row into a fresh model and catch exceptions rather than throw them. A category table
 * must be created before saveCategories writes to it; saveCategories makes the audio tables it
 * fills.
 */
package com.jalnerel.onecut.update.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.database.CursorHelper
import com.syretor.android.framework.database.CursorWrapper
import com.syretor.android.framework.database.DatabaseHelper
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.filebrowser.file.filter.AudioFileUtil
import com.jalnerel.onecut.model.AppUpdateConfig
import com.jalnerel.onecut.model.DownloadRecord
import com.jalnerel.onecut.model.UpdateInfo
import com.jalnerel.onecut.model.UpdateItem
import com.jalnerel.onecut.update.model.AppUpdateInfo
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import java.io.File

class UpdateDbHelper : DatabaseHelper(SyretorApplication.getAppContext(), "update.db") {
    companion object {
        /**
         * One shared helper, built on first access; SYNCHRONIZED mode means concurrent first
         * callers all get the same instance.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UpdateDbHelper()
        }
    }

    private val logTag = "zl---UpdateDbHelper---"

    override fun onCreate(db: SQLiteDatabase?) {
        // A null database gives nothing to build on, so creation is skipped.
        if (db == null) return

        // The true argument is the if-not-exists flag. Columns field1 to field5 here and in every
        // other table are never read or written in this class.
        db.createTable(
                "main_config", true,
                "id" to INTEGER + PRIMARY_KEY,
                "tag" to TEXT,
                "version" to TEXT,
                "url" to TEXT,
                "lastVersion" to TEXT,
                "field1" to TEXT,
                "field2" to TEXT,
                "field3" to TEXT,
                "field4" to TEXT,
                "field5" to TEXT)

    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Returns one UpdateItem per main_config row. If reading fails partway, the rows parsed so far
     * are still returned, so an empty list can mean no rows or an early failure.
     */
    fun getMainConfig(): ArrayList<UpdateItem> {
        LogWriter.writeTagged(logTag)
        val list = ArrayList<UpdateItem>()
        try {
            withDatabase { db ->
                CursorHelper.parseRows(db.select("main_config")) { cursor ->
                    while (cursor.moveToNext()) {
                        val info = UpdateItem()
                        info.tag = CursorWrapper.getStringByName(cursor, "tag")
                        info.version = CursorWrapper.getStringByName(cursor, "version")
                        info.url = CursorWrapper.getStringByName(cursor, "url")
                        info.lastVersion = CursorWrapper.getStringByName(cursor, "lastVersion")

                        list.add(info)
                    }
                }
            }
        } catch (e: Exception) {
            StringBuilder("getMainConfig(),出现异常").append(e.toString())
            LogWriter.writeTagged(logTag)
        }
        return list
    }

    fun createLocalMainConfig(list: ArrayList<UpdateItem>) = withDatabase(InsertMainConfigRows(list))

    /**
     * Each item becomes a new row. Nothing is keyed on tag, so inserting the same list twice
     * leaves two rows per tag.
     */
    class InsertMainConfigRows(private val list: ArrayList<UpdateItem>) : (SQLiteDatabase) -> Unit {
        override fun invoke(db: SQLiteDatabase) {
            list.forEach {
                val values = ContentValues()
                values.put("tag", it.tag)
                values.put("version", it.version)
                values.put("url", it.url)
                // lastVersion is not copied from the item: every inserted row gets this same fixed
                // string.
                values.put("lastVersion", "201808010000")
                db.insert("main_config", null, values)
            }
        }
    }


    /**
     * Unlike the other readers, this returns null on any exception, such as a missing table or a
     * null abi, apk_url or apk_md5 failing its !! check. With both tables empty it returns a
     * default AppUpdateInfo with an empty rules list.
     */
    fun getAppUpdateConfig(): AppUpdateInfo? {
        LogWriter.writeTagged(logTag)
        var appInfo = AppUpdateInfo()
        val list = ArrayList<AppUpdateConfig>()
        try {
            withDatabase { db ->
                CursorHelper.parseRows(db.select("app_update_config")) { cursor ->
                    while (cursor.moveToNext()) {
                        // Every row overwrites the same object, so with several rows the last one
                        // read wins.
                        appInfo.versionCode = CursorWrapper.getLongByName(cursor, "apk_version_code")
                        appInfo.versionName = CursorWrapper.getStringByName(cursor, "apk_version_name")
                        appInfo.gpUrl = CursorWrapper.getStringByName(cursor, "gp_url")
                        appInfo.abi = CursorWrapper.getStringByName(cursor, "abi")!!
                        appInfo.apkUrl = CursorWrapper.getStringByName(cursor, "apk_url")!!
                        appInfo.apkMd5 = CursorWrapper.getStringByName(cursor, "apk_md5")!!
                    }
                }

                CursorHelper.parseRows(db.select("app_update_list")) { cursor ->
                    while (cursor.moveToNext()) {
                        val info = AppUpdateConfig()
                        // The target lists and tip lines come back joined, as
                        // InsertUpdateListRows stored them.
                        info.code = CursorWrapper.getIntByName(cursor, "update_type")
                        info.title= CursorWrapper.getStringByName(cursor, "tip_title")
                        info.targetVersions = CursorWrapper.getStringByName(cursor, "target_version")
                        info.targetCountries = CursorWrapper.getStringByName(cursor, "target_country")
                        info.tipContent = CursorWrapper.getStringByName(cursor, "tip_content")

                        list.add(info)
                    }
                }
            }

            // Rules are attached only after both tables were read; a failure returns null rather
            // than an info with half its rules.
            appInfo.rules = list
        } catch (e: Exception) {
            StringBuilder("getAppUpdateConfig()，出现异常").append(e.toString())
            LogWriter.writeTagged(logTag)
            return null
        }
        return appInfo
    }

    /**
     * Returns the result of SQLiteDatabase.insert: the new row id, or -1 if the insert failed.
     */
    class InsertAppUpdateConfigRow(private val values: ContentValues) : (SQLiteDatabase) -> Any {
        override fun invoke(db: SQLiteDatabase): Any {
            return db.insert("app_update_config", null, values)
        }
    }

    class CreateAppUpdateConfigTable : (SQLiteDatabase) -> Unit {
        override fun invoke(db: SQLiteDatabase) {
            db.createTable(
                    "app_update_config", true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "apk_version_code" to INTEGER,
                    "apk_version_name" to TEXT,
                    "gp_url" to TEXT,
                    "abi" to TEXT,
                    "apk_url" to TEXT,
                    "apk_md5" to TEXT,
                    "field1" to TEXT,
                    "field2" to TEXT,
                    "field3" to TEXT,
                    "field4" to TEXT,
                    "field5" to TEXT)
        }
    }

    /**
     * The table InsertUpdateListRows fills and getAppUpdateConfig reads back as the rules.
     */
    class CreateUpdateListTable : (SQLiteDatabase) -> Unit {
        override fun invoke(db: SQLiteDatabase) {
            db.createTable(
                    "app_update_list", true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "update_type" to INTEGER,
                    "target_version" to TEXT,
                    "target_country" to TEXT,
                    "tip_title" to TEXT,
                    "tip_content" to TEXT,
                    "field1" to TEXT,
                    "field2" to TEXT,
                    "field3" to TEXT,
                    "field4" to TEXT,
                    "field5" to TEXT)
        }
    }

    /**
     * Each list is joined with commas, e.g. target versions [3, 5] are stored as "3,5"; an element
     * that itself holds a comma can't be told apart from two elements afterwards. A null
     * targetVersionList, targetCountryList or tipLines throws at its !! and stops the loop at that
     * item.
     */
    class InsertUpdateListRows(private val list: ArrayList<AppUpdateConfig>) : (SQLiteDatabase) -> Unit {
        override fun invoke(db: SQLiteDatabase) {
            list.forEach {
                val values = ContentValues()
                values.put("update_type", it.code)
                values.put("target_version", it.targetVersionList!!.joinToString(","))
                values.put("target_country", it.targetCountryList!!.joinToString(","))
                values.put("tip_title", it.title)
                values.put("tip_content", it.tipLines!!.joinToString(","))
                db.insert("app_update_list", null, values)

            }
        }
    }


    /**
     * The caller chooses tableName, so one column layout serves several category tables.
     */
    fun createCategoryTable(tableName: String) {
        withDatabase {
            it.createTable(
                    tableName, true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "category_id" to INTEGER,
                    "category_order" to INTEGER,
                    "category_name" to TEXT,
                    "category_cover_url" to TEXT,
                    "category_cover_md5" to TEXT,
                    "category_audio_list_cover_url" to TEXT,
                    "category_audio_list_cover_md5" to TEXT,
                    "field1" to TEXT,
                    "field2" to TEXT,
                    "field3" to TEXT,
                    "field4" to TEXT,
                    "field5" to TEXT
            )
        }
    }

    /**
     * Maps UpdateInfo onto category columns: versionCode is the category id, minVersionCode the
     * order, packageName and sign the cover url and md5, downloadUrl and md5Hash the audio-list
     * cover url and md5. An empty list returns before any table is touched.
     */
    fun saveCategories(type: Int, tableName: String, list: ArrayList<UpdateInfo>) {
        if (list.isEmpty()) return

        withDatabase { db ->
            list.forEach {
                val values = ContentValues()
                values.put("category_id", it.versionCode)
                values.put("category_order", it.minVersionCode)
                values.put("category_name", it.name)
                values.put("category_cover_url", it.packageName)
                values.put("category_cover_md5", it.sign)
                values.put("category_audio_list_cover_url", it.downloadUrl)
                values.put("category_audio_list_cover_md5", it.md5Hash)
                db.insert(tableName, null, values)
                // Types 0 and 1 also build and fill one audio table per category, named from the
                // category id: versionCode 12 gives audio_music_item12 for type 0 and
                // audio_effect_item12 for type 1. Any other type stores only the category row. For
                // types 0 and 1, a null items list throws at !!.
                when (type) {
                    0 -> {//music
                        createAudioTable("audio_music_item" + it.versionCode)
                        saveAudioList("audio_music_item" + it.versionCode, it.items!!)
                    }
                    1 -> {//音效
                        createAudioTable("audio_effect_item" + it.versionCode)
                        saveAudioList("audio_effect_item" + it.versionCode, it.items!!)
                    }
                }
            }
        }

    }

    /**
     * Reads back what saveCategories wrote, with the same column-to-field mapping. An exception,
     * such as a missing table, is printed and the list gathered so far is returned.
     */
    fun getCategories(tableName: String): ArrayList<UpdateInfo> {
        val list = ArrayList<UpdateInfo>()
        try {
            withDatabase { db ->
                CursorHelper.parseRows(db.select(tableName)) { cursor ->
                    while (cursor.moveToNext()) {
                        val info = UpdateInfo()
                        info.versionCode = CursorWrapper.getIntByName(cursor, "category_id")
                        info.minVersionCode = CursorWrapper.getIntByName(cursor, "category_order")
                        info.name = CursorWrapper.getStringByName(cursor, "category_name")
                        info.packageName = CursorWrapper.getStringByName(cursor, "category_cover_url")
                        info.sign = CursorWrapper.getStringByName(cursor, "category_cover_md5")
                        info.downloadUrl = CursorWrapper.getStringByName(cursor, "category_audio_list_cover_url")
                        info.md5Hash = CursorWrapper.getStringByName(cursor, "category_audio_list_cover_md5")

                        list.add(info)
                    }
                }
            }

            // Orders by category_order, e.g. orders 3, 1, 2 come out as 1, 2, 3. A null
            // minVersionCode throws here, and the caught exception leaves the list unsorted.
            list.sortWith(Comparator { obj, other ->
                obj.minVersionCode!!.compareTo(other.minVersionCode!!) //升序排列
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list

    }

    /**
     * Reverses saveAudioList's mapping, e.g. audio_name goes to path and audio_url to
     * errorMessage. Size and duration are text parsed with toLong, so a null or non-numeric value
     * throws; the exception is printed and the rows read before it are returned.
     */
    fun getAudioList(tableName: String): ArrayList<DownloadRecord> {
        val list = ArrayList<DownloadRecord>()

        try {
            withDatabase { db ->
                CursorHelper.parseRows(db.select(tableName)) { cursor ->
                    while (cursor.moveToNext()) {
                        val info = DownloadRecord()
                        info.path = CursorWrapper.getStringByName(cursor, "audio_name")
                        info.url = CursorWrapper.getStringByName(cursor, "audio_fmt")
                        info.startTime = CursorWrapper.getStringByName(cursor, "audio_size")!!.toLong()
                        info.endTime = CursorWrapper.getStringByName(cursor, "audio_duration")!!.toLong()
                        info.progress = CursorWrapper.getIntByName(cursor, "audio_meter")
                        // A null url or md5 becomes an empty string rather than null.
                        info.errorMessage = CursorWrapper.getStringByName(cursor, "audio_url") ?: ""
                        info.extra = CursorWrapper.getStringByName(cursor, "audio_md5") ?: ""
                        // This is the flag set at save time or by DeleteItemAction, not a fresh
                        // check of the file.
                        info.state = CursorWrapper.getIntByName(cursor, "audio_is_download")

                        list.add(info)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list

    }


    /**
     * Only saveCategories calls this, once per category of type 0 or 1; an existing table is kept
     * as is.
     */
    private fun createAudioTable(tableName: String) {
        withDatabase {
            it.createTable(
                    tableName, true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "audio_name" to TEXT,
                    "audio_fmt" to TEXT,
                    "audio_size" to TEXT,
                    "audio_duration" to TEXT,
                    "audio_meter" to INTEGER,
                    "audio_url" to TEXT,
                    "audio_md5" to TEXT,
                    "audio_is_download" to INTEGER,
                    "field1" to TEXT,
                    "field2" to TEXT,
                    "field3" to TEXT,
                    "field4" to TEXT,
                    "field5" to TEXT
            )
        }
    }

    /**
     * An empty list inserts nothing and leaves the table empty. startTime and endTime are stored
     * as decimal text, which getAudioList parses back with toLong.
     */
    private fun saveAudioList(tableName: String, list: ArrayList<DownloadRecord>) {
        if (list.isEmpty()) return

        withDatabase { db ->
            list.forEach {
                val values = ContentValues()
                values.put("audio_name", it.path)
                values.put("audio_fmt", it.url)
                values.put("audio_size", it.startTime.toString())
                values.put("audio_duration", it.endTime.toString())
                values.put("audio_meter", it.progress)
                values.put("audio_url", it.errorMessage)
                values.put("audio_md5", it.extra)
                val scdPath = StringBuilder()
                scdPath.append(AudioFileUtil.getAudioDirPath())
                scdPath.append(it.extra).append(".mp3")
                // The file is named <md5>.mp3 under the audio directory. The empty check runs
                // first because an empty md5 would point at the directory itself, which exists.
                if (!TextUtils.isEmpty(it.extra) && File(scdPath.toString()).exists()) {    //置入下载状态
                    values.put("audio_is_download", 1)
                } else {
                    values.put("audio_is_download", 0)
                }
                db.insert(tableName, null, values)
            }

        }
    }

    // Marks the audio with the given md5 in the table as downloaded
    class DeleteItemAction(private val tableName: String, private val md5: String) : (SQLiteDatabase) -> Int {
        override fun invoke(db: SQLiteDatabase): Int {
            // Sets the flag on every row whose audio_md5 equals md5, bound through the ?
            // placeholder, and returns how many rows changed, 0 when none match.
            return db.update(tableName, "audio_is_download" to 1).whereSimple("audio_md5 = ?", md5).exec()
        }
    }

}
