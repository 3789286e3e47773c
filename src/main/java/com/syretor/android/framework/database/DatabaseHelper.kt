package com.syretor.android.framework.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.syretor.android.framework.SyretorApplication

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

/**
 * 数据库助手。
 */
@Suppress("unused")
abstract class DatabaseHelper : ManagedSQLiteOpenHelper {

    /**
     * Takes the context from SyretorApplication, so callers without a Context can still create a
     * helper.
     */
    constructor(name: String)
            : this(SyretorApplication.getAppContext(), name)

    @Suppress("RedundantVisibilityModifier")
    public constructor(context: Context, name: String)
            : super(context, name)

    fun <T> withDatabase(block: (SQLiteDatabase) -> T): T = use { block(this) }

    fun <T> execute(block: SQLiteDatabase.() -> T): T = use(block)

}
