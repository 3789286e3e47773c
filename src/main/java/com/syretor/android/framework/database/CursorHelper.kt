package com.syretor.android.framework.database

import org.jetbrains.anko.db.SelectQueryBuilder as j

/**
 * 游标助手。
 */
object CursorHelper {

    /**
     * 使用游标。<br>
     * 将游标包装为[CursorWrapper]后交给闭包处理。<br>
     * 应避免使用[Cursor.requery]和[Cursor.deactivate]，可在游标中处理异步请求并通过其他方式通知UI更新。
     *
     * @param database 数据库。
     * @param block    定义具体处理逻辑的闭包。
     *
     * @return 返回闭包的返回值。
     */
    @JvmStatic
    fun <T> useCursor(database: j, block: (CursorWrapper) -> T): T {
        // The block only ever sees the cursor through a new CursorWrapper.
        return database.exec { block(CursorWrapper(this)) }
    }

    @JvmStatic
    fun <T> parseRows(database: j, block: (CursorWrapper) -> T): T = useCursor(database, block)

}
