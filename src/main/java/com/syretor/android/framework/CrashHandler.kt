package com.syretor.android.framework

import com.syretor.android.framework.util2.LogWriter
import java.lang.reflect.InvocationTargetException
import kotlin.system.exitProcess

/**
 * Becomes the process-wide default handler as soon as it is constructed. It passes crashes on to
 * any earlier default handler, or ends the process if there is none.
 */
internal class CrashHandler private constructor(private val application: SyretorApplication) : Thread.UncaughtExceptionHandler {
    companion object {
        fun install(application: SyretorApplication) {
            CrashHandler(application)
        }
    }

    private val previousHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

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
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable)
        } else {
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(10)
        }
    }
}
