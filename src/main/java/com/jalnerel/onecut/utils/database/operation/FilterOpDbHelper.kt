/*
 * Keeps filter operation rows in a table named "op_filter_" plus CoverUtils.path, reached through
 * one shared lazy instance. Inserts add rows with f_enable 1. The enable and disable methods
 * rewrite a whole row by its _id and flip only f_enable. The queries return null when the table is
 * missing or the query throws, and a list otherwise. enableFirstDisabledFilter and
 * disableLastFilter chain a query with an update, and setVolume and replaceFilterUuid do their
 * writes off the calling thread.
 */
package com.jalnerel.onecut.utils.database.operation

import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.filter.menu.FilterMenu
import android.database.sqlite.SQLiteDatabase
import com.jalnerel.onecut.utils.CoverUtils
import com.jalnerel.onecut.utils.database.module.FilterDbModule
import kotlin.concurrent.thread
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.jetbrains.anko.doAsync

class FilterOpDbHelper : OpDatabaseHelper("project_operation.db") {

    companion object {
        /**
         * SYNCHRONIZED mode makes concurrent first callers build a single helper, so every caller
         * shares one helper and its instance lock.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FilterOpDbHelper() }

        val instance by lazyInstance
    }

    @Synchronized
    fun insertFilterConfig(data: FilterMenu.FilterItem) =
            use {
                // FilterItem.path is stored as f_uuid, and the row always starts enabled.
                insert("op_filter_" + CoverUtils.path,
                        "f_uuid" to data.path,
                        "f_enable" to 1,
                        "f_parent_type" to data.parentType,
                        "f_type" to data.filterType,
                        "c_key" to data.cmdKey,
                        "c_second_key" to data.cmdSecondKey,
                        "c_value" to data.cmdValue,
                        "c_strength" to data.strength
                )
            }

    @Synchronized
    fun insertFilter(filterModel: FilterDbModule) =
            use {
                // _id is not written, so this always adds a new row; replaceFilterUuid relies on
                // this to copy rows.
                insert("op_filter_" + CoverUtils.path,
                        "f_uuid" to filterModel.uuid,
                        "f_enable" to 1,
                        "f_parent_type" to filterModel.parentType,
                        "f_type" to filterModel.filterType,
                        "c_key" to filterModel.cmdKey,
                        "c_second_key" to filterModel.cmdSecondKey,
                        "c_value" to filterModel.cmdValue,
                        "c_strength" to filterModel.strength
                )
            }


    @Synchronized
    private fun enableFilter(filterModel: FilterDbModule) =
            use {
                // Every column is overwritten with the module's values, and f_enable is forced to
                // 1 for the row whose _id matches.
                update("op_filter_" + CoverUtils.path,
                        "f_uuid" to filterModel.uuid,
                        "f_enable" to 1,
                        "f_parent_type" to filterModel.parentType,
                        "f_type" to filterModel.filterType,
                        "c_key" to filterModel.cmdKey,
                        "c_second_key" to filterModel.cmdSecondKey,
                        "c_value" to filterModel.cmdValue,
                        "c_strength" to filterModel.strength//sql value 强度百分比
                ).where(" _id = '${filterModel.id}' ")
                        .exec()
            }

    /**
     * 禁用滤镜-将该条记录更新为未启用
     */
    @Synchronized
    private fun disableFilter(filterModel: FilterDbModule) =
            use {
                // The row is kept with f_enable 0 rather than deleted, so queryDisabledByType and
                // enableFirstDisabledFilter can find it again.
                update("op_filter_" + CoverUtils.path,
                        "f_uuid" to filterModel.uuid,
                        "f_enable" to 0,
                        "f_parent_type" to filterModel.parentType,
                        "f_type" to filterModel.filterType,
                        "c_key" to filterModel.cmdKey,
                        "c_second_key" to filterModel.cmdSecondKey,
                        "c_value" to filterModel.cmdValue,
                        "c_strength" to filterModel.strength//sql value 强度百分比
                ).where(" _id = '${filterModel.id}' ")
                        .exec()
            }

    @Synchronized
    fun queryEnabledByParentType(type: Int, uuid: String) =
            use {
                try {
                    // A path with no table yet returns null here. Null therefore means the table
                    // is missing or the query failed, while an empty list means no rows match.
                    if (is_table_exist("op_filter_" + CoverUtils.path).isEmpty())
                        return@use null

                    // Only uuid is bound as an argument; type is written into the SQL text and
                    // matched against f_parent_type.
                    select("op_filter_" + CoverUtils.path).whereSimple(
                            "f_uuid=? and f_parent_type='$type' and f_enable=1", uuid)
                            .parseList(classParser<FilterDbModule>())
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }


    @Synchronized
    fun queryEnabledByType(type: Int, uuid: String): List<FilterDbModule>? {
        return use {
            try {
                if (is_table_exist("op_filter_" + CoverUtils.path).isEmpty())
                    return@use null
                // The same lookup as queryEnabledByParentType, but it matches f_type.
                select("op_filter_" + CoverUtils.path).whereSimple("f_uuid=? and f_type='$type' and f_enable=1", uuid)
                        .parseList(classParser<FilterDbModule>())
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    @Synchronized
    private fun queryDisabledByType(type: Int, uuid: String) =
            use {
                try {
                    if (is_table_exist("op_filter_" + CoverUtils.path).isEmpty())
                        return@use null
                    // Returns disabled rows of one f_type, which feed enableFirstDisabledFilter.
                    select("op_filter_" + CoverUtils.path).whereSimple("f_uuid=? and f_type='$type' and f_enable=0", uuid)
                            .parseList(classParser<FilterDbModule>())
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }

    @Synchronized
    private fun queryEnabledByUuid(uuid: String) =
            use {
                try {
                    if (is_table_exist("op_filter_" + CoverUtils.path).isEmpty())
                        return@use null
                    // Returns every enabled row for uuid whatever its type; replaceFilterUuid uses
                    // it.
                    select("op_filter_" + CoverUtils.path).whereSimple("f_uuid=? and f_enable=1", uuid)
                            .parseList(classParser<FilterDbModule>())
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }

    /**
     * @param type FILTER_TYPE
     */
    @Synchronized
    fun enableFirstDisabledFilter(type: Int, uuid: String) {
        // A blank uuid skips the query. Otherwise the first row the query returns is taken, and
        // null means nothing to enable.
        val filterModel = uuid.let {
            if (it.isNotBlank())
                queryDisabledByType(type, uuid)?.let { list -> if (list.isNotEmpty()) list.first() else null }
            else null
        }
        filterModel?.let {
            enableFilter(it)
        }
    }

    /**
     * @param type FILTER_TYPE
     */
    @Synchronized
    fun disableLastFilter(type: Int, uuid: String) {
        // Example: if rows A then B of type t are enabled, the first call disables B and a second
        // call disables A.
        var filterModel: FilterDbModule? = null
        try {
            filterModel = if (uuid.isNotBlank()) {
                queryEnabledByType(type, uuid)?.let { if (it.isNotEmpty()) it.last() else null }
            } else null
        } catch (e: Exception) {
            // The query already catches its own exceptions, so this only logs errors raised
            // elsewhere in the selection.
            LogWriter.error("zx-FilterOpDbHelper", e.message)
        }
        filterModel?.let {
            disableFilter(it)
        }

    }

    /**
     * 设置音量：同时插入一条音量记录和一条静音记录（音量为 0 时静音强度为 1）
     */
    fun setVolume(uuid: String, value: Float) {
        // This method is not @Synchronized. Both inserts run later on a background thread, so the
        // caller returns before either row exists.
        doAsync {
            use {
                // The f_type 108 row stores the volume as a percentage, so value 0.5 gives
                // strength 50.0.
                insert("op_filter_" + CoverUtils.path,
                        "f_uuid" to uuid,
                        "f_enable" to 1,
                        "f_parent_type" to 100,
                        "f_type" to 108,
                        "c_key" to "volume",
                        "c_second_key" to "",
                        "c_value" to "${value}",
                        "c_strength" to value * 100//sql value 强度百分比
                )
                // The f_type 109 row gets strength 1 only when value is exactly 0f. For example,
                // 0f gives 1 and 0.3f gives 0.
                insert("op_filter_" + CoverUtils.path,
                        "f_uuid" to uuid,
                        "f_enable" to 1,
                        "f_parent_type" to 100,
                        "f_type" to 109,
                        "c_key" to "volume",
                        "c_second_key" to "",
                        "c_value" to "${value}",
                        "c_strength" to (if (value == 0f) 1 else 0)
                )
            }
        }
    }

    fun replaceFilterUuid(oldUuid: String, newUuid: String) {
        // A new thread is started on each call, so the copies are not done when this method
        // returns.
        thread {
            val list = queryEnabledByUuid(oldUuid)
            // Rows are keyed by filterType, so a later row of the same type replaces an earlier
            // one. Two enabled rows of type 3 yield one copy.
            val map = hashMapOf<Int, FilterDbModule>() //防止存在同一条时间轴的滤镜 多次重复
            list?.forEach {
                map[it.filterType] = it
            }
            // The old rows stay as they are. Each kept row gets newUuid and is inserted as a new
            // row.
            map.forEach { (_, u) ->
                u.uuid = newUuid
                insertFilter(u)
            }
        }
    }
}

/**
 * The table's name when it exists in this database, otherwise "".
 */
private fun SQLiteDatabase.is_table_exist(table: String): String =
        rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table)).use {
            // The table name is bound as a parameter, and use closes the cursor. No matching row
            // makes moveToFirst false, which gives "".
            if (it.moveToFirst()) it.getString(0) else ""
        }
