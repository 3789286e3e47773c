package com.jalnerel.onecut.utils

import android.os.Environment
import java.io.File

/**
 * The app's directories under external storage (/sdcard/onecut/), as CoverUtils keeps its covers.
 */
object AppPaths {
    private val root get() = Environment.getExternalStorageDirectory().path + File.separator + "onecut" + File.separator

    val thumbRootDir: String get() = root + "thumbs" + File.separator
    val waveformDir: String get() = root + "wave" + File.separator

    fun getRootDir(): String = root

    fun createDir(dir: File) {
        dir.mkdirs()
    }

    fun getCacheDirPath(): String = root + "cache"
    fun getTempDirPath(): String = root + "temp"
    fun getWaveDirPath(): String = waveformDir
    fun getTempDir(): String = getTempDirPath()
    fun getOutputDir(): String = root + "output"
    fun getWatermarkPath(): String = root + "watermark" + File.separator + "watermark.png"

    /** Where the "lr" asset zip (8 LUT files) is unzipped. */
    fun getLrPath(): String = root + "lr"

    private fun lrFile(n: Int) = getLrPath() + File.separator + "lr$n.cube"
    fun lrFile1Path() = lrFile(1)
    fun lrFile2Path() = lrFile(2)
    fun lrFile3Path() = lrFile(3)
    fun lrFile4Path() = lrFile(4)
    fun lrFile5Path() = lrFile(5)
    fun lrFile6Path() = lrFile(6)
    fun lrFile7Path() = lrFile(7)
    fun lrFile8Path() = lrFile(8)

    /** Filter ids 202..207 are the LUTs lrFile1..6 (FilterMenu adds them under those ids). */
    fun filterPath202() = lrFile1Path()
    fun filterPath203() = lrFile2Path()
    fun filterPath204() = lrFile3Path()
    fun filterPath205() = lrFile4Path()
    fun filterPath206() = lrFile5Path()
    fun filterPath207() = lrFile6Path()
}
