/*
 * Samples the main thread on a background looper, using Choreographer frame callbacks as frame
 * boundaries. Each frame reports the previous interval and restarts 33 ms sampling, so only a slow
 * frame leaves samples for the next report.
 */
package com.syretor.android.framework.block

import android.annotation.TargetApi
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.view.Choreographer
import kotlin.UninitializedPropertyAccessException

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
internal class ChoreographerMonitor : BlockMonitor() {
    private lateinit var logThread: HandlerThread

    private lateinit var ioHandler: Handler


    /**
     * The catch covers a stop before any start, when the lateinit fields are still unset.
     */
    override fun stopSampling() {
        try {
            logThread.quit()
            ioHandler.removeCallbacksAndMessages(null)
        } catch (e: UninitializedPropertyAccessException) {
            // sampling was never started, nothing to stop
        }
    }

    override fun startSampling() {
        stopSampling()
        logThread = HandlerThread("block-looper-thread").apply { start() }
        ioHandler = IoHandler(logThread.looper)
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (running.get()) {
                    // Cancelling first drops samples pending from the last frame; doing it after
                    // the send would also drop the report message.
                    ioHandler.removeCallbacksAndMessages(null)
                    ioHandler.sendEmptyMessage(1)
                    // Sampling fires only if the next frame is over 33 ms away, so a 100 ms frame
                    // yields about three samples.
                    ioHandler.postDelayed(samplingRunnable, 33)
                    Choreographer.getInstance().postFrameCallback(this)
                }
            }
        })
    }

    private val samplingRunnable = object : Runnable {
        @Synchronized
        override fun run() {
            blockHelper.sampleStack()
            ioHandler.postDelayed(this, 33)
        }
    }

    private inner class IoHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(message: Message) {
            blockHelper.reportBlock()
        }
    }
}
