/*
 * Runs the export screen for an edited video. The user picks an output resolution, and the start
 * view then does several things: it sizes the output to the source orientation, optionally adds a
 * watermark image track, and asks the native player to render into a temp file. The start view
 * also launches NotifyService. The anonymous FFPlayer.ExportListener built in onCreate is passed
 * to export through ExportPanel.saveFileListener. Its onProgress broadcasts whole-percent
 * progress. Its onFinish moves the temp file to the output path, logs analytics and opens
 * ResultActivity. The flags isExporting and isResume, the progress percent and imageTrackId are
 * shared between the click handler, the listener and the lifecycle callbacks.
 */
package com.jalnerel.onecut.export

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.ui.activity.SyretorActivity
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.analytics.EventTracker
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.export.model.ExportEntity
import com.jalnerel.onecut.export.notify.NotifyService
import com.jalnerel.onecut.nativelib.FFPlayer
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.utils.AppPaths
import com.picas.onecut.R
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap

class SaveActivity : SyretorActivity(), View.OnClickListener {
    /**
     * Filled in onCreate from the intent's "cmdEntity" extra. The same object is handed to
     * ExportPanel, so the out, path and size values set on each export are the ones the panel and
     * the native export read.
     */
    internal lateinit var cmdEntity: ExportEntity
    /**
     * Wall-clock milliseconds taken when export starts and when the output file is renamed, used
     * only for the speed metric.
     */
    internal var startTime: Long = 0
    internal var endTime: Long = 0
    /**
     * Last whole percent that was broadcast. It only rises during one export and is reset to 0
     * when the next one starts.
     */
    internal var progress: Int = 0
    /**
     * True from the start click until onFinish or an export init failure. It gates progress
     * updates, the back key and the pause analytics event.
     */
    private var isExporting: Boolean = false
    /**
     * Tracks whether the activity is in the foreground, so a finished export opens ResultActivity
     * only while the user is still on this screen.
     */
    private var isResume: Boolean = false
    private val exportPanel = ExportPanel()
    /**
     * Id of the watermark track added to the native player, or -1 when none is attached. It lets a
     * later export or onDestroy remove the track.
     */
    private var imageTrackId = -1
    internal var resolution = 1//0=360 1=720 2=1080 3=4k

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on for the whole lifetime of this screen, which covers the export.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.c5)
        // From API 33 the export notification is shown only with this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // Throws if the intent carries no extras or the entity is missing, so callers must always
        // supply "cmdEntity".
        cmdEntity = intent.extras!!.getSerializable("cmdEntity") as ExportEntity
        findViewById<View>(R.id.it).setOnClickListener(this)
        findViewById<View>(R.id.iu).setOnClickListener(this)
        findViewById<View>(R.id.gd).setOnClickListener(this)
        findViewById<View>(R.id.`is`).setOnClickListener(this)
        val frameLayout = findViewById<FrameLayout>(R.id.iw)
        val ffPlayer = object : FFPlayer.ExportListener {
            override fun onProgress(progress: Float) {
                if (isExporting) {
                    // The incoming value is treated as a fraction: 0.457 becomes 45. toInt
                    // truncates, so 0.999 still shows 99.
                    val progress2 = (progress * 100).toInt()
                    exportPanel.progressBar.progress = progress2
                    // Broadcasts fire only when the whole percent rises, and never at 100. The 100
                    // broadcast is sent from onFinish, only after the output file has been moved
                    // into place.
                    if (progress2 - this@SaveActivity.progress > 0) {
                        this@SaveActivity.progress = progress2
                        if (this@SaveActivity.progress < 100) {
                            val map = HashMap<String, Any>()
                            map["progress"] = this@SaveActivity.progress
                            map["cmdEntity"] = cmdEntity
                            AppEventBroadcaster.sendActionWithExtras("action_export_progress", map)
                        }
                    }
                }
            }

            override fun onFinish(err: Int) {
                // Cleared before err is checked, so every outcome re-enables the back key and
                // shows the start view again.
                isExporting = false
                findViewById<View>(R.id.`is`).visibility = View.VISIBLE
                when (err) {
                    0 -> {
                        // The native export wrote to the temp path. Renaming moves it to the
                        // output path, and a false result is handled like a failed export.
                        val outFileRenamed = File(cmdEntity.path).renameTo(File(cmdEntity.out))
                        if (outFileRenamed) {
                            progress = 100
                            endTime = System.currentTimeMillis()
                            EventTracker.getInstance().logEvent("save_success")
                            // cmdEntity.durations[0] is read as milliseconds. Each bucket excludes
                            // its upper bound, so 45000 logs edit_time_30s_60s and 60000 logs
                            // edit_time_60s_90s.
                            val duration = cmdEntity.durations[0]
                            when {
                                duration < 30000 -> EventTracker.getInstance().logEvent("edit_time_less_30s")
                                duration < 60000 -> EventTracker.getInstance().logEvent("edit_time_30s_60s")
                                duration < 90000 -> EventTracker.getInstance().logEvent("edit_time_60s_90s")
                                duration < 120000 -> EventTracker.getInstance().logEvent("edit_time_90s_120s")
                                duration < 180000 -> EventTracker.getInstance().logEvent("edit_time_120s_180s")
                                duration < 300000 -> EventTracker.getInstance().logEvent("edit_time_180s_300s")
                                else -> EventTracker.getInstance().logEvent("edit_time_300s_more")
                            }
                            // seconds of export time per 60 seconds of video
                            val exportTime = (endTime - startTime) / 1000
                            val editTime = duration / 1000
                            val speed = if (editTime > 0) exportTime * 60 / editTime else 0L
                            val speedDesc = "${speed}s/60s"
                            LogWriter.writeMessage("zx-SaveActivity")
                            when (resolution) {
                                0 -> {
                                    EventTracker.getInstance().logSpeedPerMinute("360p", speedDesc)
                                    EventTracker.getInstance().logResolutionChoice("360p", speed.toInt())
                                }
                                1 -> {
                                    EventTracker.getInstance().logSpeedPerMinute("720p", speedDesc)
                                    EventTracker.getInstance().logResolutionChoice("720p", speed.toInt())
                                }
                                2 -> {
                                    EventTracker.getInstance().logSpeedPerMinute("1080p", speedDesc)
                                    EventTracker.getInstance().logResolutionChoice("1080p", speed.toInt())
                                }
                                3 -> {
                                    EventTracker.getInstance().logSpeedPerMinute("4k", speedDesc)
                                    EventTracker.getInstance().logResolutionChoice("4k", speed.toInt())
                                }
                            }
                            // The toast naming the output path and the final 100-percent broadcast
                            // are posted 500 ms later, after finish() below has already run.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    val text = getString(R.string.save_complete_tips, cmdEntity.out)
                                    val mToast = Toast.makeText(this@SaveActivity, text, Toast.LENGTH_SHORT)
                                    mToast.show()
                                    val map = HashMap<String, Any>()
                                    map["progress"] = 100
                                    map["cmdEntity"] = cmdEntity
                                    AppEventBroadcaster.sendActionWithExtras("action_export_progress", map)
                                }
                            }, 500)
                            // ResultActivity is started only while the activity is resumed. The
                            // activity finishes either way, so an export that completes in the
                            // background just closes this screen.
                            if (isResume) {
                                val resultIntent = Intent(this@SaveActivity, ResultActivity::class.java)
                                resultIntent.putExtra("cmdEntity", cmdEntity)
                                resultIntent.putExtra("from", 0)
                                startActivity(resultIntent)
                            }
                            finish()
                        } else {
                            // The rename failed, so the panel is reset and the notification
                            // stopped. No success analytics are sent.
                            exportPanel.resetProgress()
                            stopService(Intent(this@SaveActivity, NotifyService::class.java))
                        }
                    }
                    // err 1 is logged as a cancel, together with the resolution and the last
                    // percent reached.
                    1 -> {
                        stopService(Intent(this@SaveActivity, NotifyService::class.java))
                        exportPanel.resetProgress()
                        when (resolution) {
                            0 -> EventTracker.getInstance().logSaveCancel("360p", progress)
                            1 -> EventTracker.getInstance().logSaveCancel("720p", progress)
                            2 -> EventTracker.getInstance().logSaveCancel("1080p", progress)
                            3 -> EventTracker.getInstance().logSaveCancel("4k", progress)
                        }
                    }
                    else -> {
                        stopService(Intent(this@SaveActivity, NotifyService::class.java))
                        exportPanel.resetProgress()
                    }
                }
            }
        }
        // Wires the panel before any export can start. The cancel button gets its own listener
        // bound to this panel and entity.
        exportPanel.cmdEntity = cmdEntity
        exportPanel.frameLayout = frameLayout
        exportPanel.progressBar = exportPanel.frameLayout.findViewById(R.id.hs)
        exportPanel.saveFileListener = ffPlayer
        exportPanel.cancelBtn = exportPanel.frameLayout.findViewById(R.id.c1)
        exportPanel.cancelBtn.setOnClickListener(ExportPanel.CancelExportListener(exportPanel, cmdEntity))
        exportPanel.progressBar.setMaxProgress(100)
    }

    override fun onResume() {
        super.onResume()
        isResume = true
    }

    /**
     * Clears isResume so onFinish skips ResultActivity. Leaving during an export is logged as
     * export_return_home.
     */
    override fun onPause() {
        super.onPause()
        isResume = false
        if (isExporting) {
            EventTracker.getInstance().logEvent("export_return_home")
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // The gd view closes the screen without exporting.
            R.id.gd -> finish()
            R.id.it -> {
                // Selecting 360p swaps the text colours and backgrounds of the two resolution
                // buttons and updates the description text. The iu branch below mirrors this for
                // 720p.
                resolution = 0
                (findViewById<View>(R.id.it) as Button).setTextColor(ContextCompat.getColor(this, R.color.save_text_color))
                (findViewById<View>(R.id.iu) as Button).setTextColor(ContextCompat.getColor(this, R.color.save_btn_color))
                findViewById<View>(R.id.it).background = getDrawable(R.drawable.by)
                findViewById<View>(R.id.iu).background = getDrawable(R.drawable.bx)
                (findViewById<View>(R.id.resolute_desc) as TextView).text = getString(R.string.share_resolution_s_360p)
            }
            R.id.iu -> {
                resolution = 1
                (findViewById<View>(R.id.it) as Button).setTextColor(ContextCompat.getColor(this, R.color.save_btn_color))
                (findViewById<View>(R.id.iu) as Button).setTextColor(ContextCompat.getColor(this, R.color.save_text_color))
                findViewById<View>(R.id.it).background = getDrawable(R.drawable.bx)
                findViewById<View>(R.id.iu).background = getDrawable(R.drawable.by)
                (findViewById<View>(R.id.resolute_desc) as TextView).text = getString(R.string.share_resolution_s_720p)
            }
            R.id.`is` -> {
                // The first video track's dimensions decide orientation. If size is null or width
                // >= height, the landscape size is used; only width < height picks portrait.
                val size = FFmpeg.getUtils2().getVideoSize(cmdEntity.videoTracks[0].url)
                when (resolution) {
                    0 -> if (size != null && size[0] < size[1])//竖屏
                        cmdEntity.setSize(360, 640)
                    else
                        cmdEntity.setSize(640, 360)
                    1 -> if (size != null && size[0] < size[1])//竖屏
                        cmdEntity.setSize(720, 1280)
                    else
                        cmdEntity.setSize(1280, 720)
                    2 -> if (size != null && size[0] < size[1])//竖屏
                        cmdEntity.setSize(1080, 1920)
                    else
                        cmdEntity.setSize(1920, 1080)
                    3 -> if (size != null && size[0] < size[1])//竖屏
                        cmdEntity.setSize(2160, 3860)
                    else
                        cmdEntity.setSize(3860, 2160)
                }
                // Hides the start view so a second export cannot begin until onFinish or an init
                // failure shows it again.
                findViewById<View>(R.id.`is`).visibility = View.GONE
                isExporting = true
                progress = 0
                // The temp and output names each take their own timestamp, so the two numbers may
                // differ.
                val fileNameInner = "OneCut_Temp_" + System.currentTimeMillis() + ".mp4"
                val fileName = "OneCut_" + System.currentTimeMillis() + ".mp4"
                val fInnerDir = AppPaths.getTempDir()
                val fInnerFile = File(fInnerDir, fileNameInner)
                val fOutDir = AppPaths.getOutputDir()
                val fOutFile = File(fOutDir, fileName)
                if (!fInnerFile.parentFile.exists()) {
                    fInnerFile.parentFile.mkdirs()
                }
                if (!fOutFile.parentFile.exists()) {
                    fOutFile.parentFile.mkdirs()
                }
                // Leftover files with the same names are deleted, so the export and the later
                // rename start from a clean path.
                if (fInnerFile.exists()) {
                    fInnerFile.delete()
                }
                if (fOutFile.exists()) {
                    fOutFile.delete()
                }
                cmdEntity.out = fOutFile.absolutePath
                cmdEntity.path = fInnerFile.absolutePath
                if (MainConfig.getInstance().isWaterMark) {
                    // Removes the watermark added by a previous export on this player, so repeated
                    // exports do not stack watermarks.
                    if (imageTrackId >= 0) {
                        FFmpeg.getPlayer2().removeImageTrack(cmdEntity.playerId, imageTrackId)
                    }
                    val drawable = getDrawable(R.mipmap.em) as BitmapDrawable
                    val waterMarkPath = AppPaths.getWatermarkPath()
                    val watermarkFile = File(waterMarkPath)
                    if (!watermarkFile.parentFile.exists()) {
                        watermarkFile.parentFile.mkdirs()
                    }
                    // The watermark PNG is written from the drawable only when the file does not
                    // exist yet. Later exports reuse the file already on disk.
                    if (!watermarkFile.exists() && watermarkFile.createNewFile()) {
                        try {
                            val fos = FileOutputStream(watermarkFile)
                            drawable.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                            fos.close()
                        } catch (e: Exception) {
                        }
                    }
                    val sourceW = cmdEntity.sourceSize.width
                    val sourceH = cmdEntity.sourceSize.height
                    val shortLength = if (sourceW > sourceH) sourceH else sourceW
                    LogWriter.writeMessage("zx-SaveActivity")
                    // watermark size and margin scale with the shorter side, relative to 720
                    val markWidth = 88f * shortLength.toFloat() / 720
                    val padding = 40f * shortLength.toFloat() / 720
                    val markX = cmdEntity.sourceSize.width - padding - markWidth
                    val markY = cmdEntity.sourceSize.height - padding - markWidth
                    LogWriter.writeMessage("zx-SaveActivity")
                    // The image track spans from 0 to the full edit duration, so the mark shows
                    // for the whole video.
                    imageTrackId = FFmpeg.getPlayer2().addImageTrack(cmdEntity.playerId, watermarkFile.absolutePath, 0, cmdEntity.durations[0],
                            markX, markY, markWidth.toInt(), markWidth.toInt(), 0f)
                }
                // The start time is taken just before export, so file preparation and watermark
                // writing count toward export time only in part.
                startTime = System.currentTimeMillis()
                exportPanel.frameLayout.visibility = View.VISIBLE
                exportPanel.cancelBtn.isEnabled = true
                // Renders into the temp path at the size chosen above. Progress and completion
                // come back through saveFileListener, which is the listener built in onCreate.
                val result = FFmpeg.getPlayer2().export(exportPanel.cmdEntity.playerId, exportPanel.cmdEntity.path,
                        exportPanel.cmdEntity.size.width, exportPanel.cmdEntity.size.height, 0, 0, 28,
                        FFPlayer.ExportSpeed.FASTER, FFPlayer.ExportLatency.ZEROLATENCY, exportPanel.saveFileListener)
                val notifyIntent = Intent(this@SaveActivity, NotifyService::class.java)
                notifyIntent.putExtra("cmdEntity", cmdEntity)
                // From Android O, a service started in the background must use
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(notifyIntent)
                } else {
                    startService(notifyIntent)
                }
                // A negative result means the export never started. The notification service that
                // was just launched is stopped, and the screen goes back to its idle state without
                // calling onFinish.
                if (result < 0) {
                    val mToast = Toast.makeText(this, getString(R.string.export_exception), Toast.LENGTH_SHORT)
                    mToast.show()
                    stopService(Intent(this@SaveActivity, NotifyService::class.java))
                    LogWriter.errorWithTag("zx-Save", "export init failure")
                    isExporting = false
                    findViewById<View>(R.id.`is`).visibility = View.VISIBLE
                    exportPanel.resetProgress()
                    return
                }
                // The action_export broadcast is sent only after the export has started
                // successfully.
                val broadcastIntent = Intent("action_export")
                AppEventBroadcaster.sendBroadcast(broadcastIntent)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is swallowed while an export is running. Leaving is only possible
            // through other means, such as the cancel button in the panel.
            if (isExporting) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the watermark track from the shared player when the screen is destroyed, so the
        // track does not stay on the player after this activity is gone.
        if (imageTrackId >= 0) {
            FFmpeg.getPlayer2().removeImageTrack(cmdEntity.playerId, imageTrackId)
        }
    }
}
