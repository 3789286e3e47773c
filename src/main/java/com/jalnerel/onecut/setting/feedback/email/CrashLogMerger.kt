/*
 * Rebuilds survey.log from scratch: first the Java crash log, then a fixed separator line, then
 * the native crash log. Each source is streamed through a 1 KiB buffer into one append-mode output
 * stream. EmailManager calls this before it gathers feedback attachments. All errors are printed
 * and swallowed, so a failure leaves whatever had been written up to that point.
 */
package com.jalnerel.onecut.setting.feedback.email

import com.syretor.android.framework.util2.IoUtils
import com.syretor.android.framework.util2.LogWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object CrashLogMerger {

    /**
     * Writes the java crash log and the native crash log into a fresh survey.log.
     */
    fun mergeCrashLogs() {
        val file = File(LogWriter.getFeedbackFile(null, false), "survey.log")
        // Deleting first makes the output start empty even though it is opened in append mode
        // below.
        if (file.exists()) {
            file.delete()
        }
        try {
            val result = file.createNewFile()
            if (result == false) {
                return
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // This is also reached after an IOException from createNewFile, so this check is what
        // stops writing when no file could be created.
        if (!file.exists()) {
            return
        }

        var outputStream: FileOutputStream? = null
        var inputStream: FileInputStream? = null
        try {
            outputStream = FileOutputStream(file, true)
            // copy java crash log
            val crashFile = LogWriter.getCrashLogFile()
            if (crashFile.exists()) {
                inputStream = FileInputStream(crashFile)
                val buffer = ByteArray(1024)
                var count = inputStream.read(buffer)
                while (count != -1) {
                    outputStream.write(buffer, 0, count)
                    count = inputStream.read(buffer)
                }
            }

            // split line
            val splitString = "*****************************Native Crash*****************************************\n"
            // The separator is written unconditionally, so survey.log holds at least this line
            // even when neither crash log exists.
            val splitBytes = splitString.toByteArray()
            outputStream.write(splitBytes, 0, splitBytes.size)

            // copy native crash log
            val nativeFile = LogWriter.getLogFile("native_crash.log")
            if (nativeFile.exists()) {
                // One variable holds both input streams, so the Java log's stream is closed here
                // before it is replaced; the finally block only sees whichever stream was opened
                // last.
                IoUtils.closeQuietly(inputStream)
                inputStream = FileInputStream(nativeFile)
                val buffer = ByteArray(1024)
                var count = inputStream.read(buffer)
                while (count != -1) {
                    outputStream.write(buffer, 0, count)
                    count = inputStream.read(buffer)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            IoUtils.closeQuietly(outputStream)
            IoUtils.closeQuietly(inputStream)
        }
    }
}
