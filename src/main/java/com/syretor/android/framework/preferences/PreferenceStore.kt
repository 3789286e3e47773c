/*
 * Gives subclasses typed get and put access to one app-private SharedPreferences file picked by
 * name. Every read and write goes through the single prefs field. Writes use apply, so later reads
 * in the same process see a new value at once, while the disk write happens in the background. The
 * companion exposes the long reader to callers outside the subclass.
 */
package com.syretor.android.framework.preferences

import android.content.Context
import android.content.SharedPreferences

import com.syretor.android.framework.SyretorApplication

/**
 * 首选项存取器。
 *
 * @param name 首选项名。<br></br>当首选项名称相同时，即对同一首选项进行存取操作。
 */
@Suppress("unused")
open class PreferenceStore private constructor(name: String, context: Context) {

    companion object {
        /**
         * Missing keys read as 0, so an absent value and a stored 0 look the same.
         */
        @JvmStatic
        fun getLongValue(store: PreferenceStore, key: String): Long {
            return store.getLong(key, 0L)
        }
    }

    @Suppress("RedundantVisibilityModifier")
    public constructor(name: String)
            : this(name, SyretorApplication.getAppContext())

    /**
     * Uses the application context when one is available and falls back to the given context
     * otherwise; MODE_PRIVATE keeps the file to this app.
     */
    private val prefs: SharedPreferences = (context.applicationContext ?: context)
            .getSharedPreferences(name, Context.MODE_PRIVATE)

    protected fun getInt(key: String, defaultValue: Int): Int =
            prefs.getInt(key, defaultValue)

    protected fun getLong(key: String, defaultValue: Long): Long =
            prefs.getLong(key, defaultValue)

    protected fun getBoolean(key: String, defaultValue: Boolean): Boolean =
            prefs.getBoolean(key, defaultValue)

    protected fun getString(key: String, defaultValue: String?): String? =
            prefs.getString(key, defaultValue)

    /**
     * apply returns without waiting for the disk write, so nothing here reports a failed save.
     */
    protected fun putInt(key: String, value: Int) =
            prefs.edit().putInt(key, value).apply()

    protected fun putLong(key: String, value: Long) =
            prefs.edit().putLong(key, value).apply()

    protected fun putBoolean(key: String, value: Boolean) =
            prefs.edit().putBoolean(key, value).apply()

    protected fun putString(key: String, value: String?) =
            prefs.edit().putString(key, value).apply()

}
