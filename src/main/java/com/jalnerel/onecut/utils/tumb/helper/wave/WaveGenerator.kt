/*
 * Renders a waveform as two queued ffmpeg commands and reports results to a Callback. generateWave
 * builds both commands and submits the first to the shared CmdTaskQueue. onResult receives each
 * task's result code. When the first stage succeeds, it switches the same CmdValue to the second
 * command and queues it again. When the second succeeds, the temporary image is deleted and the
 * cropped image is decoded into a drawable and passed on, while type 0 tasks go to onTaskFinished.
 * Failed results are dropped without any callback.
 */
package com.jalnerel.onecut.utils.tumb.helper.wave

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.utils.AppPaths
import com.jalnerel.onecut.utils.tumb.exec.CmdTask
import com.jalnerel.onecut.utils.tumb.exec.CmdTaskQueue
import com.jalnerel.onecut.utils.tumb.exec.CmdValue
import java.io.File

class WaveGenerator(private val callback: Callback) : CmdTask.Callback {
    private var stage = 0
    private var startMillis = 0L
    private var endMillis = 0L
    private var size = "60:-1"

    init {
        val firstPx = DensityUtils.dpToPx(SyretorApplication.appContext, 50)
        size = "$firstPx:${DensityUtils.dpToPx(SyretorApplication.appContext, 50)}"
    }

    /**
     * CmdTaskQueue.INSTANCE is one shared queue, so stopping it here also stops tasks queued by
     * other callers.
     */
    fun reset() {
        startMillis = 0
        endMillis = 0
        CmdTaskQueue.INSTANCE.stop()
    }

    /**
     * Deletes every file under absDir, or under the thumbnail root when it is null, recursing into
     * subdirectories; the directories themselves stay in place.
     */
    fun deleteRecursive(absDir: File?) {
        var dir = absDir
        if (dir == null) {
            dir = File(AppPaths.thumbRootDir)
        }
        if (!dir.exists() || !dir.isDirectory || dir.listFiles() == null) {
            return
        }

        val files = dir.listFiles()
        for (f in files) {
            if (f.isFile) {
                f.delete()
            } else if (f.isDirectory) {
                deleteRecursive(f)
            }
        }
    }

    /**
     * outputDir and outputName are joined by plain concatenation, so outputDir needs its trailing
     * separator. The second command keeps the top half of the temporary image at full width.
     */
    fun generateWave(cmd: ArrayList<String>, outputDir: String, outputName: String, duration: Int) {
        stage = 2
        val outputPathTemp = outputDir + outputName + "_wave_temp.png"
        val outputPath = outputDir + outputName + "_wave.png"
        cmd.add(outputPathTemp)
        val cmdString2 = ArrayList<String>()
        cmdString2.add("ffmpeg")
        cmdString2.add("-i")
        cmdString2.add(outputPathTemp)
        cmdString2.add("-vf")
        cmdString2.add("crop=iw:ih/2:0:0")
        cmdString2.add("-y")
        cmdString2.add(outputPath)

        val cmdValue = CmdValue(
                outputName,
                duration,
                stage,
                cmd,
                cmdString2,
                "",
                outputPathTemp,
                outputPath
        )
        runTask(cmdValue)
    }

    private fun runTask(cmdValue: CmdValue) {
        val task = CmdTask(cmdValue, this)
        CmdTaskQueue.INSTANCE.add(task)
    }

    /**
     * A nonzero code ends the chain, so neither callback fires.
     */
    override fun onResult(resultCode: Int, cmdValue: CmdValue) {
        if (resultCode != 0) {
            return
        }
        when (cmdValue.cmdType) {
            0 -> callback.onTaskFinished(cmdValue)
            3 -> {
                var drawable: Drawable? = null
                // 删除临时图片
                val tempFile = File(cmdValue.outputTempPath)
                if (tempFile.exists() && tempFile.isFile) {
                    tempFile.delete()
                }
                val sysDestFile = File(cmdValue.outputPath)
                if (sysDestFile.exists()) {
                    val srcBmp = BitmapFactory.decodeFile(cmdValue.outputPath)
                    drawable = BitmapDrawable(SyretorApplication.appContext.resources, srcBmp)
                }
                if (drawable != null) {
                    callback.onDrawableReady(drawable, cmdValue)
                }
            }
            2 -> {
                // Reuses the same CmdValue for the second pass, so its paths are still there for
                // cleanup in the type 3 branch.
                cmdValue.cmdType = 3
                cmdValue.cmdString = cmdValue.cmdString2
                runTask(cmdValue)
            }
        }
    }

    interface Callback {
        fun onDrawableReady(drawable: Drawable?, cmdValue: CmdValue?)

        fun onTaskFinished(cmdValue: CmdValue)
    }
}
