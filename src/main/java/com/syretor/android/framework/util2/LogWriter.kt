/*
 * Builds call-site tags from the current thread's stack and, when the application reports debug
 * mode, sends some of them with messages to Android's Log; it also appends timestamped entries to
 * log files and resolves files under the log directory. The tag-producing methods all go through
 * buildTag. File writes go from appendEntry to writeHeader, when the file must be restarted, and
 * then to writeToFile. File locations pass through getFile and resolveFile, which create the
 * directory and, unless told to recreate, an empty file. Each debug check reads the flag from
 * SyretorApplication.requireInstance().
 */
package com.syretor.android.framework.util2

import android.util.Log
import com.syretor.android.framework.SyretorApplication
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 輕量調用點日誌與文件寫入工具。
 */
object LogWriter {
    /**
     * Read on every access, not cached, so a change to the debug flag applies to the very next
     * call.
     */
    private val isEnabled: Boolean
        get() = SyretorApplication.requireInstance().isDebugMode

    @JvmStatic
    fun buildTag(skip: Int, message: String?): String {
        // A null message fails this check through the safe call, so the !! below only runs on a
        // non-null value.
        val alreadyTagged = message?.startsWith("[") == true && message.endsWith("]")
        if (alreadyTagged) return message!!

        val builder = StringBuilder()
        val currentThread = Thread.currentThread()
        val stackTrace = currentThread.stackTrace
        val caller = if (skip < stackTrace.size) stackTrace[skip] else null

        builder.append("[")
            .append(Thread.currentThread().id)
        if (caller != null) {
            builder.append(":")
                .append(caller.methodName)
                .append("(")
                .append(caller.fileName)
                .append(":")
                .append(caller.lineNumber)
                .append(")")
        }
        message?.takeUnless { it.isEmpty() }?.let { builder.append(":").append(it) }
        builder.append("]")
        return builder.toString()
    }

    @JvmStatic
    fun logCallSite() {
        if (!isEnabled) return
        buildTag(5, null)
    }

    @JvmStatic
    fun logCallSiteTrace() {
        if (!isEnabled) return
        buildTag(5, null)
    }

    /**
     * The tag is built with no message text, so the message goes only into the log body; a null
     * message is logged as an empty string.
     */
    @JvmStatic
    fun warn(message: String?) {
        if (!isEnabled) return
        Log.w(buildTag(5, null), message ?: "")
    }

    @JvmStatic
    fun error(message: String?) {
        if (!isEnabled) return
        Log.e(buildTag(5, null), message ?: "")
    }

    @JvmStatic
    fun writeTagged(text: String? = null) {
        if (!isEnabled) return
        buildTag(5, text)
    }

    @JvmStatic
    fun writeMessage(msg: String?) {
        if (!isEnabled) return
        buildTag(5, msg)
    }

    /**
     * A null msg is interpolated as the text null: for example, tag "net" gives "net: null".
     */
    @JvmStatic
    fun writeTagged(msg: String?, tag: String) = writeTagged("$tag: $msg")

    /**
     * The lambda runs only when debug mode is on, so a costly message is never built otherwise.
     */
    @JvmStatic
    fun writeTagged(tag: String, msg: () -> String) {
        if (isEnabled) writeTagged("$tag: ${msg()}")
    }

    @JvmStatic
    fun writeMessage(msg: String?, tag: String) = writeMessage("$tag: $msg")

    @JvmStatic
    fun write(msg: String?) = writeMessage(msg)

    @JvmStatic
    fun debug(msg: String?) = writeMessage(msg)

    @JvmStatic
    fun writeTrace(msg: String?) = writeMessage(msg)

    @JvmStatic
    fun d(msg: String?) = writeMessage(msg)

    @JvmStatic
    fun log(msg: String?) = writeMessage(msg)

    @JvmStatic
    fun info(msg: String?) = writeMessage(msg)

    @JvmStatic
    fun error(tag: String, msg: String?) = errorWithTag(tag, msg)

    /**
     * Here the tag text goes into buildTag, so it appears inside the bracketed tag, while msg
     * becomes the log body.
     */
    @JvmStatic
    fun errorWithTag(tag: String?, msg: String?) {
        if (!isEnabled) return
        Log.e(buildTag(5, tag), msg ?: "")
    }

    @JvmStatic
    fun stackTraceToString(throwable: Throwable?): String {
        if (throwable == null) return "throwable is null"
        val sw = StringWriter(1024)
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        pw.close()
        return sw.toString()
    }

    @JvmStatic
    fun getStackTraceString(throwable: Throwable?): String = stackTraceToString(throwable)

    @JvmStatic
    fun writeCrashLog(throwable: Throwable?): Boolean {
        val timestamp = System.currentTimeMillis()
        val logFile = getCrashLogFile()
        return appendEntry(stackTraceToString(throwable), timestamp, logFile)
    }

    @JvmStatic
    fun appendLog(message: String, logFile: File): Boolean {
        val timestamp = System.currentTimeMillis()
        return appendEntry(message, timestamp, logFile)
    }

    @JvmStatic
    private fun appendEntry(message: String, timestamp: Long, logFile: File): Boolean {
        // An empty message is rejected before any directory or file is touched.
        if (message.isEmpty()) return false

        logFile.parentFile?.let { parent ->
            if (!parent.exists()) parent.mkdirs()
        }

        // 文件不存在、為空或超過 2 MB 時重新寫入檔頭
        synchronized(this) {
            // writeHeader opens the file without append, so a file over 2,097,152 bytes is
            // truncated and its earlier entries are lost. The header check and the later append
            // are separate steps, each locked on its own.
            if (!logFile.exists() || logFile.length() == 0L || logFile.length() > 2097152L) {
                writeHeader(logFile)
            }
        }

        val builder = StringBuilder()
        // A fresh formatter per entry keeps a SimpleDateFormat, which is not thread-safe, from
        // being shared.
        builder.append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault()).format(Date(timestamp)))
        // The locale is written only in debug mode; otherwise the slot reads "N/A".
        if (SyretorApplication.requireInstance().isDebugMode) {
            builder.append(" (")
                .append(SyretorApplication.requireInstance().localeTag)
                .append(",")
        } else {
            builder.append(" (N/A,")
        }
        // Entry shape: the timestamp, then " (locale,versionCode):" or " (N/A,versionCode):", a
        // CRLF, the message, and a blank line before the next entry.
        builder.append(SyretorApplication.requireInstance().versionCode)
            .append("):")
            .append("\r\n")
            .append(message)
            .append("\r\n\r\n")

        return writeToFile(logFile, builder.toString(), true)
    }

    @JvmStatic
    private fun writeHeader(logFile: File): Boolean {
        logFile.parentFile?.mkdirs()
        // The header content depends on the debug flag; a dashed rule and a blank line separate it
        // from the first entry.
        val header = LogHeaderBuilder.buildHeader(SyretorApplication.requireInstance().isDebugMode) +
            "--------------------------------\r\n\r\n"
        return writeToFile(logFile, header, false)
    }

    /**
     * Returns true only after the bytes are written and force(true) has pushed both content and
     * metadata to storage; any exception while opening, writing or forcing yields false.
     */
    @Synchronized
    @JvmStatic
    private fun writeToFile(logFile: File, content: String, append: Boolean): Boolean {
        var channel: FileChannel? = null
        return try {
            channel = FileOutputStream(logFile, append).channel
            channel.write(ByteBuffer.wrap(content.toByteArray(charset = Charsets.UTF_8)))
            channel.force(true)
            true
        } catch (e: Exception) {
            false
        } finally {
            // 關閉時只忽略非運行期異常
            try {
                channel?.close()
            } catch (e: RuntimeException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    @JvmStatic
    fun getNamedLogFile(fileName: String?): File {
        return getFile("log", fileName, isRenewFile = false)
    }

    /**
     * Passing no file name makes resolveFile return the feedback directory itself.
     */
    @JvmStatic
    fun getFeedbackDir(): File {
        return getFeedbackFile(null, isRenewFile = false)
    }

    @JvmStatic
    fun getFeedbackFile(fileName: String?, isRenewFile: Boolean): File {
        return getFile("feedback", fileName, isRenewFile)
    }

    @JvmStatic
    fun getDir(dirName: String?): File {
        return getFile(dirName, null, isRenewFile = false)
    }

    @JvmStatic
    private fun getFile(dirName: String?, fileName: String?, isRenewFile: Boolean): File {
        return resolveFile(LogDirectories.getLogDir(), dirName, fileName, isRenewFile)
    }

    /**
     * With no fileName, the ensured directory itself is returned. With recreateFile, an existing
     * file is deleted and its path returned without creating a new one. Otherwise a missing file
     * is created empty and creation failures are ignored, so the returned file may still not
     * exist.
     */
    private fun resolveFile(baseDir: File, dirName: String?, fileName: String?, recreateFile: Boolean): File {
        if (fileName == null) {
            return ensureDir(baseDir, dirName)
        }

        val filePath = File(ensureDir(baseDir, dirName), fileName)
        if (recreateFile) {
            if (filePath.exists()) {
                filePath.delete()
            }
        } else if (!filePath.exists()) {
            try {
                filePath.createNewFile()
            } catch (e: Exception) {
            }
        }
        return filePath
    }

    private fun ensureDir(baseDir: File, dirName: String?): File {
        val dirPath = File(baseDir, dirName)
        // The mkdirs result is ignored, so an existing directory and a failed creation both end by
        // returning the path.
        dirPath.mkdirs()
        return dirPath
    }

    @JvmStatic
    fun getLogDir(): File = LogDirectories.getLogDir()

    /**
     * JvmName keeps this getter's JVM name from clashing with the getLogDir() function;
     * crashLogFile below does the same for getCrashLogFile().
     */
    val logDir: File
        @JvmName("logDirFile") get() = getLogDir()

    val crashLogFile: File
        @JvmName("crashLogFileValue") get() = getCrashLogFile()

    @JvmStatic
    fun getBaseDir(): File = LogDirectories.getBaseDir()

    @JvmStatic
    fun getCrashLogFile(): File = getFile("log", "crash.log", false)

    @JvmStatic
    fun getLogFile(logName: String?): File = getFile("log", logName, false)
}
