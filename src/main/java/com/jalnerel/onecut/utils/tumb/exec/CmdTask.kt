/*
 * Runs one command through FFmpegCmd and hands its result code to the callback. execute raises the
 * shared busy flag, and onCmdExec lowers it before calling back, letting the worker take the next
 * task.
 */
package com.jalnerel.onecut.utils.tumb.exec

import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.nativelib.FFmpegCmd

class CmdTask(val cmdValue: CmdValue,
              private val callback: Callback
) : Task, FFmpegCmd.FFmpegListener {

    interface Callback {
        fun onResult(result: Int, cmdValue: CmdValue)
    }

    private var priority: Int = 0

    override fun getPriority(): Int {
        return priority
    }

    override fun onCmdExec(result: Int) {
        CmdTaskQueue.setBusy(false)
        callback.onResult(result, cmdValue)
    }

    override fun onProgress(progress: Float) {}

    private val ffmpeg: FFmpegCmd = FFmpeg.getCmd2()

    override fun execute() {
        ffmpeg.setOnCmdExecListener(this)
        CmdTaskQueue.setBusy(true)
        val result = ffmpeg.exec((cmdValue.cmdString as Collection<String>).toTypedArray(),0)
        // On a non-zero exec return, busy is cleared here so the worker is not left waiting.
        if (result != 0) {
            CmdTaskQueue.setBusy(false)
        }
    }
}
