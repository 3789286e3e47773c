/*
 * Holds the export overlay's views and its export entity. A cancel click asks the native player to
 * cancel the export for the entity's player id. resetProgress zeroes the progress bar, deletes the
 * file at the entity's path and hides the overlay. Every lateinit field must be assigned before
 * resetProgress or a cancel click runs.
 */
package com.jalnerel.onecut.export

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.jalnerel.onecut.export.model.ExportEntity
import com.jalnerel.onecut.export.view.CircleProgressBar
import com.jalnerel.onecut.nativelib.FFPlayer
import com.jalnerel.onecut.nativelib.FFmpeg
import java.io.File

class ExportPanel() {

    lateinit var frameLayout: FrameLayout
    lateinit var progressBar: CircleProgressBar
    lateinit var cancelBtn: Button
    lateinit var cmdEntity: ExportEntity

    var saveFileListener: FFPlayer.ExportListener? = null

    /**
     * Only a regular file that exists is deleted, so a missing path or a directory is left alone
     * and a second call is harmless.
     */
    fun resetProgress() {
        progressBar.progress = 0
        File(cmdEntity.path).let { file ->
            if (file.isFile && file.exists()) {
                file.delete()
            }
        }
        frameLayout.visibility = View.GONE
    }

    /**
     * Uses the entity passed in at construction, not the panel's cmdEntity field. Disabling the
     * button stops further taps from sending more cancel requests.
     */
    class CancelExportListener(private val panel: ExportPanel,
                               private val cmdEntity: ExportEntity) : View.OnClickListener {
        override fun onClick(v: View?) {
            cmdEntity.let { entity ->
                FFmpeg.player.cancelExport(entity.playerId)
            }
            panel.cancelBtn.isEnabled = false
        }
    }
}
