/*
 * Runs an Anko select query and passes its cursor, wrapped in a CursorWrapper for by-name column
 * reads, to a caller block whose result is returned as is.
 */
package com.syretor.android.framework.database

import org.jetbrains.anko.db.SelectQueryBuilder

/**
 * 游标助手。
 */
object CursorHelper {

    /**
     * 使用游标。<br>
     * 将游标包装为[CursorWrapper]后交给闭包处理。<br>
     * 应避免使用[Cursor.requery]和[Cursor.deactivate]，可在游标中处理异步请求并通过其他方式通知UI更新。
     *
     * @param query    查询。
     * @param block    定义具体处理逻辑的闭包。
     *
     * @return 返回闭包的返回值。
     */
    @JvmStatic
    fun <T> useCursor(query: SelectQueryBuilder, block: (CursorWrapper) -> T): T {
        // The block runs inside exec, which owns the query's cursor, so the wrapper must not be
        // kept after the block returns.
        return query.exec { block(CursorWrapper(this)) }
    }

    /**
     * Same as useCursor.
     */
    @JvmStatic
    fun <T> parseRows(query: SelectQueryBuilder, block: (CursorWrapper) -> T): T = useCursor(query, block)

}
