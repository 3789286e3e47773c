/*
 * Wraps an Android Cursor and implements Cursor by passing each call straight to the wrapped one,
 * so the wrapper can stand wherever a Cursor is expected. On top of that, the companion adds
 * static readers that look a column up by name and fall back to a default when the name is absent.
 * All reads and moves act on the wrapped cursor's current row, so callers must position it, for
 * example with moveToNext, before reading. Closing the wrapper closes the wrapped cursor.
 */
package com.syretor.android.framework.database

import android.annotation.TargetApi
import android.content.ContentResolver
import android.database.CharArrayBuffer
import android.database.ContentObserver
import android.database.Cursor
import android.database.DataSetObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle

/**
 * 包装Cursor，并提供按列名读取值的辅助函数。
 *
 */
@Suppress("unused", "MemberVisibilityCanBePrivate", "RedundantVisibilityModifier")
class CursorWrapper constructor(private val cursor: Cursor) : Cursor {

    /**
     * Static helpers for Java callers that read the current row by column name instead of by
     * index.
     */
    companion object {
        @JvmStatic
        fun getCursor(wrapper: CursorWrapper): Cursor = wrapper.cursor

        /**
         * A missing column gives -1, the same as a stored -1, so callers cannot tell these two
         * cases apart from the result alone.
         */
        @JvmStatic
        fun getIntByName(wrapper: CursorWrapper, name: String): Int =
                wrapper.getColumnValue(name, -1) { i -> getCursor(wrapper).getInt(i) }

        @JvmStatic
        fun getLongByName(wrapper: CursorWrapper, name: String): Long =
                wrapper.getColumnValue(name, -1L) { i -> getCursor(wrapper).getLong(i) }

        /**
         * Returns null both when the column is missing and when the wrapped cursor reports the
         * value as null.
         */
        @JvmStatic
        fun getStringByName(wrapper: CursorWrapper, name: String): String? {
            return wrapper.getColumnValue(name, null) { i -> getCursor(wrapper).getString(i) }
        }
    }

    /**
     * The observer methods register on the wrapped cursor, so notifications come from it and not
     * from the wrapper.
     */
    final override fun registerContentObserver(observer: ContentObserver) =
            cursor.registerContentObserver(observer)

    final override fun unregisterContentObserver(observer: ContentObserver) =
            cursor.unregisterContentObserver(observer)

    final override fun unregisterDataSetObserver(observer: DataSetObserver) =
            cursor.unregisterDataSetObserver(observer)

    final override fun registerDataSetObserver(observer: DataSetObserver) =
            cursor.registerDataSetObserver(observer)

    final override fun getWantsAllOnMoveCalls(): Boolean = cursor.wantsAllOnMoveCalls

    /**
     * Only the forwarding call is marked for KitKat; what it returns on older platforms depends on
     * the wrapped cursor.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    final override fun getNotificationUri(): Uri? = cursor.notificationUri

    final override fun setNotificationUri(cr: ContentResolver, uri: Uri) =
            cursor.setNotificationUri(cr, uri)

    final override fun copyStringToBuffer(columnIndex: Int, buffer: CharArrayBuffer) =
            cursor.copyStringToBuffer(columnIndex, buffer)

    /**
     * Setting extras replaces the wrapped cursor's Bundle; getExtras below reads that same Bundle
     * back.
     */
    @TargetApi(Build.VERSION_CODES.M)
    final override fun setExtras(value: Bundle) {
        cursor.extras = value
    }

    final override fun getExtras(): Bundle = cursor.extras

    final override fun respond(extras: Bundle): Bundle = cursor.respond(extras)

    final override fun moveToFirst(): Boolean = cursor.moveToFirst()

    final override fun moveToLast(): Boolean = cursor.moveToLast()

    final override fun moveToPrevious(): Boolean = cursor.moveToPrevious()

    final override fun moveToNext(): Boolean = cursor.moveToNext()

    final override fun moveToPosition(position: Int): Boolean = cursor.moveToPosition(position)

    final override fun move(offset: Int): Boolean = cursor.move(offset)

    final override fun isFirst(): Boolean = cursor.isFirst

    final override fun isLast(): Boolean = cursor.isLast

    final override fun isBeforeFirst(): Boolean = cursor.isBeforeFirst

    final override fun isAfterLast(): Boolean = cursor.isAfterLast

    final override fun isNull(columnIndex: Int): Boolean = cursor.isNull(columnIndex)

    final override fun isClosed(): Boolean = cursor.isClosed

    final override fun getCount(): Int = cursor.count

    final override fun getColumnCount(): Int = cursor.columnCount

    final override fun getType(columnIndex: Int): Int = cursor.getType(columnIndex)

    final override fun getPosition(): Int = cursor.position

    final override fun getColumnNames(): Array<String>? = cursor.columnNames

    final override fun getColumnIndexOrThrow(columnName: String): Int =
            cursor.getColumnIndexOrThrow(columnName)

    final override fun getColumnName(columnIndex: Int): String? = cursor.getColumnName(columnIndex)

    final override fun getColumnIndex(columnName: String): Int = cursor.getColumnIndex(columnName)

    final override fun getInt(columnIndex: Int): Int = cursor.getInt(columnIndex)

    final override fun getLong(columnIndex: Int): Long = cursor.getLong(columnIndex)

    final override fun getFloat(columnIndex: Int): Float = cursor.getFloat(columnIndex)

    final override fun getDouble(columnIndex: Int): Double = cursor.getDouble(columnIndex)

    final override fun getBlob(columnIndex: Int): ByteArray? = cursor.getBlob(columnIndex)

    final override fun getShort(columnIndex: Int): Short = cursor.getShort(columnIndex)

    final override fun getString(columnIndex: Int): String? = cursor.getString(columnIndex)

    /**
     * Shared lookup for the by-name readers. getColumnIndex returns -1 for an unknown name, and
     * the reader is then skipped. For example, getLongByName(w, "age") with no "age" column gives
     * -1L, while an existing column at index 2 gives getLong(2) on the current row.
     */
    private fun <E> getColumnValue(name: String, def: E, func: (Int) -> E): E {
        val index = getColumnIndex(name)
        return if (index == -1) def else func(index)
    }

    /**
     * Closes the wrapped cursor; any later read through the wrapper acts on that closed cursor.
     */
    final override fun close() = cursor.close()

    /**
     * @see Cursor.requery
     */
    @Suppress("DEPRECATION")
    @Deprecated(
            message = "Don't use this. Just request a new cursor, so you can do this asynchronously " +
                    "and update your list view once the new cursor comes back.")
    /**
     * Passes straight through to the platform requery on the wrapped cursor, with the same
     * deprecation.
     */
    final override fun requery(): Boolean = cursor.requery()

    /**
     * @see Cursor.deactivate
     */
    @Suppress("DEPRECATION")
    @Deprecated("Since requery() is deprecated, so too is this.")
    final override fun deactivate() {
        // Passes straight through to the platform deactivate on the wrapped cursor.
        cursor.deactivate()
    }

}
