/*
 * Detects stalls of the Android main thread and reports the code locations where they happen. A
 * single lazily created monitor, chosen by platform level, is set up through Builder, then started
 * and stopped through the companion, which flips the shared running flag and calls the subclass's
 * startSampling or stopSampling. Subclasses call BlockHelper.sampleStack while the main thread
 * looks stuck and reportBlock at each frame or tick, which passes a message to the listener and
 * optional log when the interval reaches the threshold.
 */
package com.syretor.android.framework.block

import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Looper
import com.syretor.android.framework.util.Absent
import com.syretor.android.framework.util.Present
import com.syretor.android.framework.util2.LogWriter
import java.util.concurrent.atomic.AtomicBoolean

abstract class BlockMonitor {
    protected lateinit var blockHelper: BlockHelper

    protected val running = AtomicBoolean(false)

    /**
     * Minimum interval in milliseconds between reportBlock calls that produces a report; with the
     * default, a 150 ms interval is reported and a 99 ms one is not.
     */
    private var threshold: Long = 100L

    private var saveLog: Boolean = false

    private var onBlockListener: ((String) -> Unit)? = null

    //region Start/Stop
    @Synchronized
    private fun startInternal() {
        // A second start while running returns here, so a second sampling loop is not launched.
        if (!running.compareAndSet(false, true)) return
        startSampling()
    }

    @Synchronized
    private fun stopInternal() {
        running.set(false)
        stopSampling()
    }
    //endregion

    protected abstract fun startSampling()

    protected abstract fun stopSampling()

    class Builder(appContext: Context) {
        val configuration = Configuration(appContext)

        fun setBlockThreshold(threshold: Long) = apply { configuration.threshold = threshold }

        fun setSaveLog(saveLog: Boolean) = apply { configuration.saveLog = saveLog }

        fun setOnBlockListener(listener: (String) -> Unit) = apply { configuration.onBlockListener = listener }

        // Returns the shared instance rather than a new one, and configure stops it, so start must
        // be called again afterwards.
        fun build(): BlockMonitor = instance.also { configure(it, configuration) }
    }

    data class Configuration(var context: Context, var threshold: Long = 100L, var saveLog: Boolean = false, var onBlockListener: ((String) -> Unit)? = null)

    companion object {
        //region Static variable
        @JvmStatic
        val instance by lazy {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) HandlerMonitor() else ChoreographerMonitor()
        }

        @JvmStatic
        val logFile = LogWriter.getNamedLogFile("block.log")
        //endregion

        //region Static functions
        @Synchronized
        @JvmStatic
        fun start() {
            instance.startInternal()
        }

        @Synchronized
        @JvmStatic
        fun stop() {
            instance.stopInternal()
        }

        @JvmStatic
        fun configure(monitor: BlockMonitor, configuration: BlockMonitor.Configuration) {
            monitor.stopInternal()
            monitor.threshold = configuration.threshold
            monitor.saveLog = configuration.saveLog
            monitor.onBlockListener = configuration.onBlockListener
            // Stack frames are later matched against the package of the context's class; the !!
            // throws if that class has no package.
            monitor.blockHelper = monitor.BlockHelper(configuration.context.javaClass.`package`!!.name)
        }
        //endregion
    }

    class BlockInfo(val location: String) {
        var count = 0

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BlockInfo) return false
            return !(location != other.location || count != other.count)
        }

        override fun hashCode(): Int = location.hashCode() * 31 + count

        override fun toString(): String {
            return "BlockInfo(location=$location, count=$count)"
        }
    }

    inner class BlockHelper(private val packageName: String) {
        private var blockCount = 0

        private val blockInfos = LinkedHashMap<String, BlockInfo>()

        private var lastFrameTime = 0L

        fun sampleStack() {
            // Counted before the lookup, so samples with no frame from the package still raise the
            // number shown in the message.
            blockCount += 1
            val mainThread = Looper.getMainLooper().thread
            // first frame of the main thread's stack that belongs to the app's own package
            val s = mainThread.stackTrace
                    .map { it.toString() }
                    .firstOrNull { it.contains(packageName) }?.trim()?.replace("at ", "") ?: return
            // Samples at the same location add to one entry, so three samples stuck in one method
            // give it a count of 3.
            blockInfos.getOrPut(s) { BlockInfo(s) }.count += 1
        }

        fun reportBlock() {
            when {
                blockInfos.isEmpty() -> Unit
                else -> {
                    // Nanoseconds since the previous reportBlock converted to milliseconds, so
                    // 150_000_000 ns gives 150.0 ms.
                    val elapsedTimeMs = (System.nanoTime() - lastFrameTime).toFloat() / 1000_000
                    if (elapsedTimeMs >= threshold) {
                        // Negating the count sorts locations from most to fewest samples, so
                        // counts 1 and 3 print with the 3 line first.
                        val info = blockInfos.values
                                .sortedWith(compareBy { -it.count })
                                .joinToString("\n") { "${it.count}: ${it.location}" }
                        val message = "UI thread is blocked(${blockCount}), This frame takes $elapsedTimeMs ms\n$info"
                        if (Debug.isDebuggerConnected().not()) {
                            onBlockListener?.invoke(message)
                            if (saveLog) {
                                Present(LogWriter.appendLog(message, logFile))
                            } else Absent
                        }
                    }
                }
            }
            // Runs whether or not a report was made, so each interval starts with empty tallies
            // and a new start time.
            blockInfos.clear()
            blockCount = 0
            lastFrameTime = System.nanoTime()
        }
    }
}
