/*
 * File helpers. Writes create any missing parent folders first. Reads return null for anything
 * that is not a regular file. Some deletes report failure and some ignore it.
 */
package com.syretor.android.framework.util2

import java.io.Closeable
import java.io.File
import java.io.IOException

object IoUtils {

    @JvmStatic
    fun writeText(file: File, text: String) {
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    @JvmStatic
    fun writeBytes(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    @JvmStatic
    fun readBytes(file: File): ByteArray? = if (file.isFile) file.readBytes() else null

    @JvmStatic
    fun readBytes(path: String): ByteArray? = readBytes(File(path))

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignore: IOException) {
        }
    }

    @JvmStatic
    fun deleteFile(path: String): Boolean = File(path).delete()

    @JvmStatic
    @Throws(IOException::class)
    fun deleteRecursive(path: String) {
        val file = File(path)
        // A missing path is accepted; an existing one that can't be fully removed throws.
        if (file.exists() && !file.deleteRecursively()) throw IOException("cannot delete $path")
    }

    @JvmStatic
    fun clearDir(dir: File, deleteDir: Boolean) {
        // listFiles gives null for a missing folder or a plain file, so nothing is deleted.
        dir.listFiles()?.forEach { it.deleteRecursively() }
        if (deleteDir) dir.delete()
    }
}
