package com.jalnerel.onecut.config

import com.syretor.android.framework.preferences.PreferenceStore
import com.jalnerel.onecut.home.utils.JsonUtils
import com.jalnerel.onecut.utils.CoverUtils

class MainConfig : PreferenceStore("main_config") {
    companion object {
        /**
         * Created once on first use; initialization is synchronized across threads.
         */
        val instance: MainConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            MainConfig()
        }
    }

    fun setUserEmailAddress(userEmailAddress: String) = putString("user_email_address", userEmailAddress)
    fun getUserEmailAddress(): String = getString("user_email_address", "")!!


    fun setGetInfo(getInfo: Boolean) = putBoolean("is_get_info", getInfo)
    fun isGetInfo(): Boolean = getBoolean("is_get_info", true)

    fun setVersionCode(versionCode: Long) = putLong("version_code", versionCode)
    /**
     * Returns 10000 until a code is stored; OneCut compares the installed code against this.
     */
    fun getVersionCode(): Long = getLong("version_code", 10000L)

    fun setCrashLogUploadTime(time: Long) = putLong("crash_log_upload_time", time)
    fun getCrashLogUploadTime() = getLong("crash_log_upload_time", 0)

    /**
     * The key includes CoverUtils.getPath(), so each path keeps its own list and index.
     */
    fun setMainIndexMuster(muster: ArrayList<Int>) = putString("main_index_muster_${CoverUtils.getPath()}", JsonUtils.instance.toIntegerListJson(muster))
    fun getMainIndexMuster() = JsonUtils.instance.parseIntegerList(getString("main_index_muster_${CoverUtils.getPath()}", ""))

    fun setMainIndex(mainIndex: Int) = putInt("main_index_${CoverUtils.getPath()}", mainIndex)
    /**
     * -1 means no index is stored for the current path.
     */
    fun getMainIndex() = getInt("main_index_${CoverUtils.getPath()}", -1)

    /**
     * Read and write are separate, so concurrent calls can lose an increment.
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
     * Stores the current time in milliseconds rather than a caller-supplied value.
     */
    fun setClickFourStarTime() = putLong("click_four_star_time", System.currentTimeMillis())
    fun getClickFourStarTime(): Long = getLong("click_four_star_time", 0)

    fun setWaterMark(waterMark: Boolean) = putBoolean("water_mark", waterMark)
    fun isWaterMark() = getBoolean("water_mark", true)

    fun setSoftDecode(softDecode: Boolean) = putBoolean("soft_decode", softDecode)
    fun isSoftDecode() = getBoolean("soft_decode", false)

    fun setOldVersion(oldVersion: Long) = putLong("old_version", oldVersion)
}
