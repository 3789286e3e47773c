/*
 * Manages SQLite tables inside the withDatabase block inherited from DatabaseHelper, using Anko
 * helpers. createOpTable builds one of two column layouts picked by an integer type, copyTable
 * clones a table's schema and rows, and queryModule maps the row with a given _id to an
 * OpDbModule. Failures in dropping, copying and querying are logged or become null instead of
 * propagating.
 */
package com.jalnerel.onecut.utils.database.operation

import android.database.sqlite.SQLiteDatabase
import com.syretor.android.framework.database.DatabaseHelper
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.utils.database.module.OpDbModule
import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

open class OpDatabaseHelper(private val tableName: String) : DatabaseHelper(tableName) {

    /**
     * Only logs; tables are made on demand by createOpTable, not when the database is first
     * created.
     */
    override fun onCreate(pDb: SQLiteDatabase) {
        LogWriter.logCallSiteTrace()
    }

    fun createOpTable(table: String, type: Int) {
        withDatabase {
            LogWriter.logCallSiteTrace()
            // Type 1 builds the per-step layout and type 3 the per-operation layout; any other
            // type creates nothing. The true flag adds IF NOT EXISTS, so an existing table is left
            // unchanged.
            when (type) {
                1 -> {
                    /*id<Int，主键> fUuid<String, 功能uuid> fEnable<Boolean, 是否可避免操作>
                fParentType<Int,父类type> fType<Int,所属功能type>, cKey<String,该步骤key>
                cSecondKey<String, 分组key，如时间功能控制数字改变的是时 分 秒的分组> cValue<String, 该步骤value>
                cStrength<Int, 步骤强度>*/
                    it.createTable(table, true, "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                            "f_uuid" to TEXT, "f_enable" to INTEGER, "f_parent_type" to INTEGER, "f_type" to INTEGER,
                            "c_key" to TEXT, "c_second_key" to TEXT, "c_value" to TEXT, "c_strength" to INTEGER)
                }

                3 -> {
                    /*id<Int, 主键>, opType<Int，相机参数还是图片编辑器参数>, opFilterType<Int,编辑器操作的功能Type>,
                    opTotalTrackData<String,字符串类型存储操作相关的信息>, opTotalInformation<String, id 相关的数据信息>*/
                    it.createTable(table, true, "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                            "op_type" to INTEGER, "op_filter_type" to INTEGER, "op_track_uuid" to TEXT,
                            "op_total_track_data" to TEXT, "op_total_information" to TEXT)
                }
            }
        }
    }

    fun dropTable(table: String) {
        withDatabase {
            try {
                // IF EXISTS makes dropping a missing table a no-op; any other failure is logged
                // and swallowed.
                val sql = String.format("DROP TABLE IF EXISTS $table")
                it.execSQL(sql)
            } catch (exception: Exception) {
                LogWriter.logCallSiteTrace()
            }
        }
    }

    fun copyTable(oldTable: String, newTable: String) {
        withDatabase {
            try {
                // Fails, and is only logged, if newTable already exists. The copy is made with the
                // source's own CREATE statement, so it keeps the primary key and autoincrement.
                val create = it.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name=?", arrayOf(oldTable))
                        .use { c -> c.moveToFirst(); c.getString(0) }
                // replaceFirst swaps the name that follows CREATE TABLE, so CREATE TABLE op_a
                // (...) becomes CREATE TABLE op_b (...).
                it.execSQL(create.replaceFirst(oldTable, newTable))
                // SELECT * matches columns by position, which lines up because the new table has
                // exactly the source's columns.
                val sql = String.format("INSERT INTO %s SELECT * FROM %s", newTable, oldTable)
                it.execSQL(sql)
            } catch (exception: Exception) {
                LogWriter.logCallSiteTrace()
            }
        }
    }

    fun queryModule(table: String, index: Int): OpDbModule? {
        return withDatabase {
            try {
                if (table.isEmpty()) {
                    return@withDatabase null
                }
                // An index of 5 yields the filter (_id = '5' ); parseOpt returns null when no row
                // matches, and the catch also turns any failure into null.
                it.select(table).whereArgs("(_id = '$index' )").exec {
                    parseOpt(classParser<OpDbModule>())
                }
            } catch (exception: Exception) {
                null
            }
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, newVer: Int, oldVer: Int) {
    }
}
