/*
 * Copies bundled zip assets into app storage so the font and lr files exist on disk. Each install
 * method counts the entries in its target directory. When the count differs from the expected one,
 * it wipes the directory and extracts the matching asset through unzipAsset. An IOException during
 * that pass leads to one more extract without the delete. Errors are only printed, so callers get
 * no sign of failure.
 */
package com.jalnerel.onecut.home.utils

import com.syretor.android.framework.util2.IoUtils
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.home.view.bottommenu.text.FontCatalog
import com.jalnerel.onecut.utils.AppPaths
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object AssetInstaller {

    fun installFonts() {
        val fontDir = FontCatalog.getFontDir()
        val file = File(fontDir)
        if (!file.exists()) {
            file.mkdirs()
        }
        // Only the top-level entries are counted; the contents of any subfolders are not checked.
        if (file.listFiles().size != 9) {
            try {
                // 1. delete Fonts
                IoUtils.deleteRecursive(FontCatalog.getFontDir())
                // 2. unzip the font asset into the font dir
                unzipAsset("font", FontCatalog.getFontDir())
            } catch (e: IOException) {
                e.printStackTrace()
                try {
                    // This retry skips the delete, so files already written are overwritten in
                    // place by the second extract.
                    unzipAsset("font", FontCatalog.getFontDir())
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }

        }
    }

    fun installLrAssets() {
        val lrPath = AppPaths.getLrPath()
        val file = File(lrPath)
        if (!file.exists()) {
            file.mkdirs()
        }
        if (file.listFiles().size != 8) {
            try {
                IoUtils.deleteRecursive(lrPath)
                unzipAsset("lr", lrPath)
            } catch (e: IOException) {
                e.printStackTrace()
                try {
                    unzipAsset("lr", lrPath)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Extracts each entry of the named asset zip under targetDir, keeping the entry's relative
     * path. Directory entries are made with mkdir, which creates one level only. A file entry
     * whose parent directory has not been made yet therefore fails in createNewFile with an
     * IOException.
     */
    @Throws(IOException::class)
    private fun unzipAsset(assetName: String, targetDir: String) {
        // Recreating the root here lets extraction follow a delete that removed the directory
        // itself.
        val file = File(targetDir)
        if (!file.exists()) {
            file.mkdirs()
        }

        val inputStream = OneCut.instance.assets.open(assetName)
        val zipInputStream = ZipInputStream(inputStream)
        try {

        var ze: ZipEntry? = zipInputStream.nextEntry
        val buffer = ByteArray(1024)
        while (ze != null) {
            if (ze.isDirectory) {
                val s = targetDir + File.separator + ze.name
                File(s).mkdir()
            } else {
                val subPaths = targetDir + File.separator + ze.name
                val resultFile = File(subPaths)
                resultFile.createNewFile()
                val fileOutputStream = FileOutputStream(resultFile)
                try {

                var count: Int = zipInputStream.read(buffer)
                // read returns -1 at the end of the current entry, which ends this copy; nextEntry
                // then moves on to the next entry.
                while (count > 0) {
                    fileOutputStream.write(buffer, 0, count)
                    count = zipInputStream.read(buffer)
                }
                } finally {
                    fileOutputStream.close()
                }
            }
            ze = zipInputStream.nextEntry
        }
        } finally {
            zipInputStream.close()
        }
    }
}
