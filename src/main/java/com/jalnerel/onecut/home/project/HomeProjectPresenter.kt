/*
 * Presenter for a home project screen. It subscribes to four broadcast actions when it
 * initializes, and if storage permissions are already held it installs fonts and assets and
 * creates the root directory on a background thread. onReceive handles each action: it refreshes
 * the view, shows an empty state, checks for updates, or loads a stored track from the operation
 * database and passes it to the view on the main thread. While the screen is hidden, paused and
 * configReloadPending postpone update checks until the next onShow. requestPicker records its code
 * so that a grant arriving with REQUEST_CODE_CLEAR can reinstall assets and open the same picker.
 */
package com.jalnerel.onecut.home.project

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.syretor.android.framework.ui.activity.ActivityController
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.download.AppUpdateManager
import com.jalnerel.onecut.home.callback.HomeView
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.home.utils.AssetInstaller
import com.jalnerel.onecut.home.utils.JsonUtils
import com.jalnerel.onecut.home.view.information.TotalTrack
import com.jalnerel.onecut.utils.AppPaths
import com.jalnerel.onecut.utils.CoverUtils
import com.jalnerel.onecut.utils.database.operation.OpDbHelper
import com.picas.onecut.R
import org.jetbrains.anko.doAsync
import java.io.File

class HomeProjectPresenter(view: HomeView) : ActivityController<HomeView>(view) {

    companion object {

        /**
         * onPermissionsGranted compares against this code before it reruns the asset install and
         * opens the pending picker.
         */
        private const val REQUEST_CODE_CLEAR = 150

    }

    /**
     * The activity is fetched once, on first use, by reading it on the main thread. The !! and the
     * cast throw if the view returns no activity or one that is not a MainActivity.
     */
    private val activityLazy = lazy { runOnMainThreadAndWait { it.activity }!! as MainActivity }
    private val activity: MainActivity
        get() = activityLazy.value

    /**
     * onHide sets this and onShow clears it. While it is true, config-update broadcasts are
     * deferred instead of checked.
     */
    private var paused = false
    /**
     * This starts true so the first onShow runs one update check. After that, only a config
     * broadcast received while paused sets it again.
     */
    private var configReloadPending = true
    /**
     * Stays -1 until requestPicker stores the request code for the permission callback.
     */
    private var pendingRequestCode = -1

    override fun onInitialize(bundle: Bundle?) {
        super.onInitialize(bundle)
        registerMessageReceiver("action_click_project")
        registerMessageReceiver("action_create_project")
        registerMessageReceiver("action_export")
        registerMessageReceiver("action_app_config_updated")
        // Without both permissions the install is skipped here and is left to the grant callback.
        if (hasPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)) {
            doAsync {
                AssetInstaller.installFonts()
                AssetInstaller.installLrAssets()
                val dir = AppPaths.getRootDir()
                AppPaths.createDir(File(dir))
            }
        }
    }

    override fun onShow() {
        super.onShow()
        paused = false
        if (configReloadPending) {
            // The flag is cleared before the check so that later onShow calls do not check again.
            configReloadPending = false
            AppUpdateManager.checkUpdate(activity)
        }
    }

    override fun onHide() {
        super.onHide()
        paused = true
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        // Only this request code reinstalls assets and opens the remembered picker.
        if (REQUEST_CODE_CLEAR == requestCode) {
            doAsync {
                AssetInstaller.installFonts()
                AssetInstaller.installLrAssets()
                val dir = AppPaths.getRootDir()
                AppPaths.createDir(File(dir))
            }
            // The background install is not awaited, so the picker can open before it
            // finishes.
            runOnMainThreadAndWait {
                openPicker(pendingRequestCode)
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsDenied(requestCode, perms)
    }

    public override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Intents that carry no action are ignored.
        val action = intent.action ?: return
        when (action) {
            "action_create_project" -> runOnMainThreadAndWait {
                refresh()
            }
            "action_click_project" -> {
                activity.enabled = false
                // the message is assembled, but only the tag is passed on
                StringBuilder("tableName: op_table_").append(CoverUtils.path)
                LogWriter.writeTagged("loading")
                val mainIndexMuster = MainConfig.instance.mainIndexMuster
                var mainIndex = MainConfig.instance.mainIndex
                // A negative index falls back to the last entry, so with three entries -1 becomes
                // 2. With an empty list it stays -1, and the range check below skips loading.
                if (mainIndex < 0) {
                    mainIndex = mainIndexMuster.size - 1
                }
                if (mainIndex >= 0 && mainIndex < mainIndexMuster.size) {
                    // The table name is the op_table_ prefix plus CoverUtils.path. The module key
                    // is the selected list entry.
                    val module = OpDbHelper.instance.queryModule(
                        "op_table_" + CoverUtils.path, mainIndexMuster[mainIndex]
                    )
                    // If there is no module, or the module has no track data, nothing is shown.
                    if (module?.totalTrackData != null) {
                        StringBuilder("json: ").append(module.totalTrackData)
                        LogWriter.writeTagged("loadProjectJson")
                        // The JSON is parsed on the receiving thread, and only showTrack is moved
                        // to the main thread.
                        val track = JsonUtils.fromJson(module.totalTrackData!!, TotalTrack::class.java)
                        runOnMainThreadAndWait {
                            showTrack(module, track, mainIndex)
                        }
                    }
                }
            }
            "action_app_config_updated" -> {
                if (paused) {
                    // Several broadcasts received while hidden collapse into a single check at the
                    // next onShow.
                    configReloadPending = true
                    return
                }
                AppUpdateManager.checkUpdate(activity)
            }
            "action_export" -> {
                runOnMainThreadAndWait { showEmpty() }
            }
        }
    }

    override fun release() {
        super.release()
        // These are the same four actions that onInitialize registers.
        unregisterMessageReceiver("action_click_project")
        unregisterMessageReceiver("action_create_project")
        unregisterMessageReceiver("action_export")
        unregisterMessageReceiver("action_app_config_updated")
    }

    fun requestPicker(requestCode: Int) {
        // Stored before the permission request so onPermissionsGranted opens the same picker.
        pendingRequestCode = requestCode
        // If both permissions are held, the picker opens at once. Otherwise the user is asked with
        // the tip string, and the picker waits for the grant callback.
        if (hasPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)) {
            runOnMainThreadAndWait { openPicker(requestCode) }
            return
        }
        requestPermissions(
            OneCut.instance.getString(R.string.open_read_write_permission_tip),
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
        )
    }

}
