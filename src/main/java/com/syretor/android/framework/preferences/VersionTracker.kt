/*
 * Compares an app version code with the one stored in preferences and classifies the run as a
 * fresh install, up to date, or an upgrade. check starts a NamedThread that does the preference
 * reads and writes, then posts the result back to the main looper as a Runnable. Of the three
 * result tasks, only the upgrade one calls the listener.
 */
package com.syretor.android.framework.preferences

import android.os.Handler
import android.os.Looper
import com.syretor.android.framework.thread.NamedThread

/**
 * 版本公告。
 */
@Suppress("unused")
class VersionTracker private constructor()
    : PreferenceStore("syretor_def_app_config") {

    companion object {
        class CheckVersionTask constructor(private val version: Long,
                                           private val listener: VersionListener)
            : Runnable {

            override fun run() {
                VersionTracker().checkVersion(version, listener)
            }

        }

        fun check(versionCode: Long, versionListener: VersionListener) {
            NamedThread(CheckVersionTask(versionCode, versionListener)).start()
        }
    }

    /**
     * Example: stored curr_version 3 with version 5 stores old_version 3 and curr_version 5, then
     * reports 3. Version 3 or 2 counts as up to date and changes nothing.
     */
    fun checkVersion(version: Long, listener: VersionListener) {
        // The flag defaults to true, so the first run takes this branch and clears the flag before
        // any other path can run.
        if (getBoolean("is_new_install", true)) {
            putBoolean("is_new_install", false)
            putLong("old_version", 0)
            putLong("curr_version", version)
            Handler(Looper.getMainLooper()).post(NewInstallTask(listener))
            return
        }

        if (version <= PreferenceStore.getLongValue(this, "curr_version")) {
            Handler(Looper.getMainLooper()).post(UpToDateTask(listener))
            return
        }

        // curr_version must be copied to old_version before it is overwritten, or the previous
        // version would be lost.
        putLong("old_version", PreferenceStore.getLongValue(this, "curr_version"))
        putLong("curr_version", version)

        // apply has already updated the in-memory values, so reading old_version back gives the
        // value written just above.
        Handler(Looper.getMainLooper()).post(UpgradeTask(listener, PreferenceStore.getLongValue(this, "old_version")))
    }

    private class NewInstallTask constructor(private val listener: VersionListener) : Runnable {

        override fun run() {}

    }

    private class UpgradeTask constructor(private val listener: VersionListener,
                                          private val oldVersion: Long)
        : Runnable {

        override fun run() = listener.onVersionChecked(oldVersion)

    }

    private class UpToDateTask constructor(private val listener: VersionListener) : Runnable {

        override fun run() {}

    }

    interface VersionListener {
        fun onVersionChecked(oldVersion: Long)
    }

}
