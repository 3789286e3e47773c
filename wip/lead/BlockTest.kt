package com.jalnerel.onecut.framework

import android.os.Looper
import com.jalnerel.onecut.OneCut
import com.syretor.android.framework.block.BlockMonitor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BlockTest {
    @Test
    fun debugModeWritesMainThreadBlocksToTheBlockLog() {
        val app = RuntimeEnvironment.getApplication() as OneCut
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        app.debugEnabled = true
        app.onCreate()
        BlockMonitor.logFile.delete()
        println("T1 " + System.currentTimeMillis())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        println("T2 " + System.currentTimeMillis())
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        println("T3 " + System.currentTimeMillis())
        Thread.sleep(200)
        BlockMonitor.stop()
        println("LOG " + (if (BlockMonitor.logFile.exists()) BlockMonitor.logFile.readText() else "none"))
        assertTrue(BlockMonitor.logFile.readText().contains("UI thread is blocked"))
    }
}
