package com.syretor.android.framework

import com.syretor.android.framework.util2.LogWriter
import java.lang.reflect.InvocationTargetException

/**
 * Becomes the process-wide default handler as soon as it is constructed. It replaces any earlier
 * default handler without chaining to it.
 */
internal class CrashHandler private constructor(private val application: SyretorApplication) : Thread.UncaughtExceptionHandler {
    companion object {
        fun install(application: SyretorApplication) {
            CrashHandler(application)
        }
    }

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable?) {
        throwable ?: return
        // Unwraps an InvocationTargetException to its target, and falls back to the wrapper if
        // there is no target.
        val crashException = throwable.takeIf { it !is InvocationTargetException }
            ?: (throwable as InvocationTargetException).targetException
            ?: throwable
        LogWriter.writeCrashLog(crashException)
        if (application.isDebugMode) crashException.printStackTrace()
    }
}
