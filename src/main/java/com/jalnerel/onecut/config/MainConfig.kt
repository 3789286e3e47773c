/*
 * Provides typed accessors over the "main_config" preference store, shared through a singleton
 * created lazily under synchronized initialization. Each getter supplies its own default for a
 * missing key. Counters are read, incremented and written back. The main index and its list are
 * stored under keys that include CoverUtils.path.
 */
package com.jalnerel.onecut.config

import com.syretor.android.framework.preferences.PreferenceStore
import com.jalnerel.onecut.home.utils.JsonUtils
import com.jalnerel.onecut.utils.CoverUtils

class MainConfig : PreferenceStore("main_config") {
    companion object {
        @get:JvmName("requireInstance")
        val instance: MainConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            MainConfig()
        }

        fun getInstance(): MainConfig = instance
    }

    fun setUserEmailAddress(userEmailAddress: String) = putString("user_email_address", userEmailAddress)
    /**
     * Defaults to an empty string when no address has been saved.
     */
    fun getUserEmailAddress(): String = getString("user_email_address", "")!!


    fun setGetInfo(getInfo: Boolean) = putBoolean("is_get_info", getInfo)
    fun isGetInfo(): Boolean = getBoolean("is_get_info", true)

    fun setVersionCode(versionCode: Long) = putLong("version_code", versionCode)
    /**
     * OneCut compares its running versionCode with this value; 10000 is returned until a value is
     * stored.
     */
    fun getVersionCode(): Long = getLong("version_code", 10000L)

    var crashLogUploadTime: Long
        get() = getLong("crash_log_upload_time", 0)
        set(time) = putLong("crash_log_upload_time", time)

    /**
     * The key includes CoverUtils.path, so each path keeps its own list and index.
     */
    var mainIndexMuster: ArrayList<Int>
        get() = JsonUtils.parseIntegerList(getString("main_index_muster_${CoverUtils.path}", ""))
        set(muster) = putString("main_index_muster_${CoverUtils.path}", JsonUtils.toIntegerListJson(muster))

    /**
     * Returns -1 when no index is saved for the current path. If CoverUtils.path changes between a
     * get and a set, they touch different keys.
     */
    var mainIndex: Int
        get() = getInt("main_index_${CoverUtils.path}", -1)
        set(mainIndex) = putInt("main_index_${CoverUtils.path}", mainIndex)

    /**
     * Starting from an absent key, the first call stores 1 and the second stores 2.
     */
    fun incrementShowCommentTimes() {
        var showCommentTimes = getInt("show_comment_times", 0)
        putInt("show_comment_times", ++showCommentTimes)
    }

    fun getShowCommentTimes(): Int = getInt("show_comment_times", 0)


    fun incrementDownloadVideoTimes() {
        var downloadVideoTimes = getInt("download_video_times", 0)
        putInt("download_video_times", ++downloadVideoTimes)
    }

    fun getDownloadVideoTimes(): Int = getInt("download_video_times", 0)

    fun setClickFiveStar() = putBoolean("click_five_star", true)
    fun isClickFiveStar(): Boolean = getBoolean("click_five_star", false)

    /**
     * Stores the current wall-clock time in milliseconds. The getter returns 0 until this is
     * called.
     */
    fun setClickFourStarTime() = putLong("click_four_star_time", System.currentTimeMillis())
    fun getClickFourStarTime(): Long = getLong("click_four_star_time", 0)

    /**
     * Watermark defaults to on; soft decode below defaults to off.
     */
    var isWaterMark: Boolean
        get() = getBoolean("water_mark", true)
        set(waterMark) = putBoolean("water_mark", waterMark)

    var isSoftDecode: Boolean
        get() = getBoolean("soft_decode", false)
        set(softDecode) = putBoolean("soft_decode", softDecode)

    /**
     * OneCut.onVersionUpdated writes this with the version code in use before the update.
     */
    fun setOldVersion(oldVersion: Long) = putLong("old_version", oldVersion)
}
