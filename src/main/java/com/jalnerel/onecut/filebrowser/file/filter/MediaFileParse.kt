/*
 * Reads audio files into entities and into duration text with MediaMetadataRetriever, through one
 * lazily created shared instance. Each method makes its own retriever, points it at the file path,
 * reads the duration key in milliseconds and releases the retriever in finally, so it is freed
 * whether reading succeeds or not. parseFile stores the raw millisecond count, while
 * getDurationText formats it as minutes and seconds through FormatUtil.
 */
package com.jalnerel.onecut.filebrowser.file.filter

import android.media.MediaMetadataRetriever
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.filebrowser.file.entity.AudioEntity
import com.jalnerel.onecut.filebrowser.tool.FormatUtil
import java.io.File

class MediaFileParse {
    companion object Companion{
        private val instanceLazy : Lazy<MediaFileParse> = lazy(LazyThreadSafetyMode.SYNCHRONIZED){ MediaFileParse() }

        @JvmStatic
        val instance : MediaFileParse by instanceLazy
    }

    /**
     * File facts are filled before metadata is read, so they are set even when reading the
     * duration fails and the catch leaves durationMs unchanged.
     */
    fun parseFile(file: File):AudioEntity {
        val entity = AudioEntity()
        entity.date = file.lastModified()
        entity.directoryName = file.parentFile.name
        entity.filePath = file.absolutePath
        entity.fileSize = file.length()
        entity.title = file.nameWithoutExtension

        val mmr = MediaMetadataRetriever()
        var durationStr: String
        try {
            mmr.setDataSource(file.absolutePath)
            durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A non-numeric duration makes toLong throw, which the catch absorbs, leaving
            // durationMs unset.
            entity.durationMs = durationStr.toLong()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            try {
                // Release has its own try so a failure there cannot escape and lose the built
                // entity.
                mmr.release()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return entity
    }

    /**
     * 获取声音长度
     */
    fun getDurationText(file : File):String{
        val mmr = MediaMetadataRetriever()
        var durationStr = "0"
        try {
            mmr.setDataSource(file.absolutePath)
            // Missing metadata or any failure leaves "0", so the result is then "00:00".
            durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0"
        } catch (ex: Exception) {
            LogWriter.warn(LogWriter.getStackTraceString(ex))
        } finally {
            try {
                mmr.release()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return FormatUtil.formatTime(durationStr.toLong())
    }

}
