/*
 * Keeps update state in a preference store named UpdateConfig behind one lazily built,
 * synchronized instance: APK path, dialog-dismissed flag, halfForceUpdateTime and the background
 * check interval in hours. shouldCheckUpdate compares the whole hours since the stored last check
 * time with that interval.
 */
package com.jalnerel.onecut.update

import android.app.AlarmManager
import com.syretor.android.framework.preferences.PreferenceStore
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.model.UpdateItem

class UpdateConfig : PreferenceStore("UpdateConfig") {

    companion object {
        val instance: UpdateConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UpdateConfig() }
    }

    /**
     * Plain fields, not persisted, so they start null in each new instance.
     */
    var updateItems: ArrayList<UpdateItem>? = null

    var checkInterval: Int? = null

    private val logTag = "zl---UpdateConfig---"

    var halfForceUpdateTime: Long
        get() {
            return getLong("cfg_half_force_update_time", 0L)
        }
        set(value) {
            putLong("cfg_half_force_update_time", value)
        }

    var apkPath: String
        get() {
            return getString("cfg_apk_path", "")!!
        }
        set(apkPath) {
            putString("cfg_apk_path", apkPath)
        }

    var isNormalUpdateDialogDismiss: Boolean
        get() {
            return getBoolean("cfg_app_normal_update_dialog_dismiss", false)
        }
        set(isDismissByUser) {
            putBoolean("cfg_app_normal_update_dialog_dismiss", isDismissByUser)
        }


    fun setBgCheckInterval(hour: Int) {
        putInt("cfg_bg_check_interval_time", hour)
    }

    fun shouldCheckUpdate() : Boolean {
        val interval = getInt("cfg_bg_check_interval_time", 12)
        val lastCheckTime = getLong("cfg_last_check_time", 0L)
        val duration = System.currentTimeMillis() - lastCheckTime

        // Integer division truncates: 11h59m since the last check gives 11, below the default 12,
        // so false; with no stored time the first call is always due.
        if ((duration / AlarmManager.INTERVAL_HOUR) >= interval) {
            // Stamped before returning, so later calls return false until another full interval
            // passes.
            putLong("cfg_last_check_time", System.currentTimeMillis())
            LogWriter.writeTagged(logTag)
            return true
        }
        LogWriter.writeTagged(logTag)
        return false
    }

}
