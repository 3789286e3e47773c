/*
 * Writes a list of files into one zip archive. Each plain file becomes a root entry named after
 * it, and a directory adds its contents recursively under a name/ path, with an explicit entry
 * when the directory is empty. zipFiles owns the stream chain and closes it in finally, which also
 * closes the output file.
 */
package com.jalnerel.onecut.setting.feedback.email

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object LogZipper {

    private val entryPrefix = ""

    /**
     * compress log files (folders are added recursively) into a zip file
     */
    @Throws(FileNotFoundException::class)
    fun zipFiles(files: ArrayList<File>, fileZip: File) {
        // Opening the output happens outside the try, so a FileNotFoundException here propagates
        // with nothing to close.
        val stream = FileOutputStream(fileZip)
        val checksum = CRC32()
        val cos = CheckedOutputStream(stream, checksum)
        val zos = ZipOutputStream(cos)
        try {
            for (file in files) {
                addToZip(file, zos, entryPrefix)
                zos.flush()
            }
        } finally {
            zos.close()
        }
    }

    @Throws(IOException::class)
    private fun addToZip(file: File, zos: ZipOutputStream, entryPrefix: String) {
        if (file.isDirectory) {
            // Add the sub folder recursively
            addDirectory(file, zos, entryPrefix)
        } else {
            // Add the file
            addFile(file, zos, entryPrefix)
        }
    }

    @Throws(IOException::class)
    private fun addDirectory(folder: File, zos: ZipOutputStream, entryPrefix: String) {
        val files = folder.listFiles()

        // Add the folder's name to the zip file
        if (files.size == 0) {
            // Without this entry an empty folder would leave no trace in the archive, since the
            // loop below adds nothing for it.
            zos.putNextEntry(ZipEntry(entryPrefix + folder.name + File.separator))
            zos.closeEntry()
        }

        for (file in files) {
            addToZip(file, zos, entryPrefix + folder.name + File.separator)
        }
    }

    @Throws(IOException::class)
    private fun addFile(file: File, zos: ZipOutputStream, entryPrefix: String) {
        val zipEntry = ZipEntry(entryPrefix + file.name)
        zos.putNextEntry(zipEntry)

        val `is` = BufferedInputStream(FileInputStream(file))
        try {
            val buffer = ByteArray(1024)
            var count = `is`.read(buffer)
            while (count != -1) {
                zos.write(buffer, 0, count)
                count = `is`.read(buffer)
            }
        } finally {
            `is`.close()
        }

        // Each entry is opened before its bytes are written and closed after them, so the next
        // putNextEntry starts cleanly.
        zos.closeEntry()
    }
}
