// Stand-in for anko-sqlite's query builders and row parsers (org.jetbrains.anko.db), which Maven Central does not serve here.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val columns: Array<out String>) {
    /**
     * A second where call here replaces the earlier selection, unlike anko-sqlite, which throws
     * once a selection was applied.
     */
    private var selection: String? = null
    private var args: Array<out String>? = null

    /** [select] with `?` placeholders, bound to [args]. */
    fun whereSimple(select: String, vararg args: String) = apply { selection = select; this.args = args }

    fun whereArgs(select: String) = apply { selection = select; args = null }

    fun <T> exec(f: Cursor.() -> T): T =
            db.query(tableName, if (columns.isEmpty()) null else columns, selection, args, null, null, null).use { it.f() }
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val values: ContentValues) {
    private var selection: String? = null
    private var args: Array<out String>? = null

    fun whereSimple(select: String, vararg args: String) = apply { selection = select; this.args = args }

    fun where(select: String) = apply { selection = select; args = null }

    /** Returns the number of rows updated. */
    fun exec(): Int = db.update(tableName, values, selection, args)
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

/** Builds T with its constructor whose parameter count is the row's column count, converting numbers to the parameter types. */
inline fun <reified T : Any> classParser(): RowParser<T> = classParser(T::class.java)

fun <T> classParser(clazz: Class<T>): RowParser<T> = object : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        // The constructor is found again for each row by its column count, and the first match
        // wins; anko-sqlite fixes one constructor when the parser is made and throws on a row of
        // another width.
        val ctor = clazz.constructors.firstOrNull { it.parameterTypes.size == columns.size }
                ?: throw IllegalArgumentException("${clazz.name} has no constructor with ${columns.size} parameters")
        val params = ctor.parameterTypes
        @Suppress("UNCHECKED_CAST")
        return ctor.newInstance(*Array(columns.size) { convert(columns[it], params[it]) }) as T
    }
}

private fun convert(value: Any?, type: Class<*>): Any? = if (value !is Number) value else when (type) {
    Int::class.javaPrimitiveType, Int::class.javaObjectType -> value.toInt()
    Long::class.javaPrimitiveType, Long::class.javaObjectType -> value.toLong()
    Float::class.javaPrimitiveType, Float::class.javaObjectType -> value.toFloat()
    Double::class.javaPrimitiveType, Double::class.javaObjectType -> value.toDouble()
    else -> value
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) {
    when (getType(it)) {
        Cursor.FIELD_TYPE_INTEGER -> getLong(it)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
        Cursor.FIELD_TYPE_STRING -> getString(it)
        Cursor.FIELD_TYPE_BLOB -> getBlob(it)
        else -> null
    }
}

fun <T : Any> SelectQueryBuilder.parseList(parser: RowParser<T>): List<T> = exec {
    val list = ArrayList<T>(count)
    while (moveToNext()) list.add(parser.parseRow(readRow()))
    list
}

/** The first row parsed, or null for an empty cursor. */
fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? = if (moveToFirst()) parser.parseRow(readRow()) else null
