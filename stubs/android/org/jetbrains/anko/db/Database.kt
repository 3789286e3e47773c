// Stand-in for anko-sqlite's helper, table, transaction and insert functions (org.jetbrains.anko.db), which Maven Central does not serve here.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Opens the database for the outermost [use] and closes it when that one ends. */
abstract class ManagedSQLiteOpenHelper(
        ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0

    /**
     * The lock covers the whole block, so a use on another thread waits for this one to end;
     * anko-sqlite locks only the opening and closing.
     */
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val db = writableDatabase
        openCount++
        try {
            return db.f()
        } finally {
            if (--openCount == 0) db.close()
        }
    }
}

class SqlTypeModifier(val sql: String)

class SqlType(val sql: String) {
    operator fun plus(m: SqlTypeModifier) = SqlType("$sql ${m.sql}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val AUTOINCREMENT = SqlTypeModifier("AUTOINCREMENT")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val exists = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $exists$tableName(${columns.joinToString { "${it.first} ${it.second.sql}" }})")
}

fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
        insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) =
        UpdateQueryBuilder(this, tableName, values.toContentValues())

/**
 * Boolean, Short, Byte and ByteArray values throw here, unlike anko-sqlite, which stores them.
 */
internal fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().also { cv ->
    for ((key, value) in this) when (value) {
        null -> cv.putNull(key)
        is String -> cv.put(key, value)
        is Int -> cv.put(key, value)
        is Long -> cv.put(key, value)
        is Float -> cv.put(key, value)
        is Double -> cv.put(key, value)
        else -> throw IllegalArgumentException("Unsupported value type for $key: ${value.javaClass.name}")
    }
}
