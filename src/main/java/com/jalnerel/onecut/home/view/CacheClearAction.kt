/*
 * Empties the cache, temp and wave directories from AppPaths when invoked, ignoring its argument.
 * Each entry goes through the wave generator's deleteRecursive and then File.delete.
 */
package com.jalnerel.onecut.home.view

import com.jalnerel.onecut.utils.AppPaths
import java.io.File

class CacheClearAction(private val homeViewController: HomeViewController) : (Any?) -> Unit {
    override fun invoke(param: Any?) {
        val thumbLoader = homeViewController.thumbnailLoader
        val cacheDir = File(AppPaths.getCacheDirPath())
        // A missing path, a plain file or a null listing skips that directory, and the directory
        // itself is kept.
        if (cacheDir.exists() && cacheDir.isDirectory && cacheDir.listFiles() != null) {
            for (file in cacheDir.listFiles()!!) {
                thumbLoader.waveGenerator.deleteRecursive(file)
                // The Boolean from delete() is ignored, so an entry that remains is not reported.
                file.delete()
            }
        }
        val tempDir = File(AppPaths.getTempDirPath())
        if (tempDir.exists() && tempDir.isDirectory && tempDir.listFiles() != null) {
            for (file in tempDir.listFiles()!!) {
                thumbLoader.waveGenerator.deleteRecursive(file)
                file.delete()
            }
        }
        val waveDir = File(AppPaths.getWaveDirPath())
        if (waveDir.exists() && waveDir.isDirectory && waveDir.listFiles() != null) {
            for (file in waveDir.listFiles()!!) {
                thumbLoader.waveGenerator.deleteRecursive(file)
                file.delete()
            }
        }
    }
}
