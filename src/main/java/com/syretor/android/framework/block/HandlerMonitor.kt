package com.syretor.android.framework.block

import android.os.Handler
import android.os.Looper
import com.syretor.android.framework.thread.NamedThread
import com.syretor.android.framework.util.Utils

/**
 * This Monitor use Handler.post() to check if UI thread run through quickly.
 */
internal class HandlerMonitor : BlockMonitor() {
    @Volatile
    private var tick = 0
    private val handler = Handler(Looper.getMainLooper())
    private val tickRunnable = Runnable { tick = (tick + 1) % Integer.MAX_VALUE }

    override fun stopSampling() {
        handler.removeCallbacksAndMessages(null)
    }

    override fun startSampling() {
        NamedThread {
            Thread.currentThread().name = "block-looper-thread"
            var lastTick = -1
            while (running.get()) {
                when (lastTick) {
                    // the main thread has not run tickRunnable since the last check
                    tick -> blockHelper.sampleStack()
                    else -> {
                        blockHelper.reportBlock()
                        lastTick = tick
                        handler.post(tickRunnable)
                    }
                }
                Utils.sleep(33)
            }
        }.start()
    }
}
