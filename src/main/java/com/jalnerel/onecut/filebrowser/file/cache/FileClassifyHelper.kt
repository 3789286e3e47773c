/*
 * Sorts media files into folder buckets for a browser listing, and also keeps every added entry in
 * one flat files list. The caller passes in the bucket list to fill. Each bucket is an ArrayMap
 * that holds the folder name under "directory_name" and its entity list under "media_type". Files
 * match buckets by the bare name of their parent folder, so two folders with the same name share
 * one bucket. Both add methods synchronize on the one shared instance.
 */
package com.jalnerel.onecut.filebrowser.file.cache

import android.support.v4.util.ArrayMap
import com.jalnerel.onecut.filebrowser.file.entity.AudioEntity
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.file.filter.MediaFileParse
import java.io.File

class FileClassifyHelper {
    companion object {
        /**
         * One shared instance, created on first access under a lock.
         */
        val helper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED,
                initializer = {
                    FileClassifyHelper()
                })
    }


    //视频
    private val videoDirectories = ArrayList<ArrayMap<String, Any>>()
    //音频
    private val audioDirectories = ArrayList<ArrayMap<String, Any>>()

    val directories = ArrayList<ArrayMap<String, Any>>()

    val documentDirectories = ArrayList<ArrayMap<String, Any>>()

    val files = ArrayList<FileEntity>()


    @Synchronized
    fun addVideoFile(list: ArrayList<ArrayMap<String, Any>>, file: File, isVideo: Boolean) {
        val entity = FileEntity()
        val directoryName = file.parentFile.name
        val date = file.lastModified()
        entity.date = date
        entity.directoryName = directoryName
        val path = file.absolutePath
        entity.filePath = path
        var isFirst = true
        // Only videos get parsed duration text; other files keep the default "0" with isVideo
        // false.
        if (isVideo) {
            entity.duration = MediaFileParse.instance.getDurationText(file)
            entity.isVideo = true
        }
        files.add(entity)
        // Every bucket whose name matches gets the entity, and clearing isFirst records that a
        // match existed.
        list.forEach {
            if (directoryName == it["directory_name"] as String) {
                val videoList = (it["media_type"] as ArrayList<FileEntity>)
                videoList.add(entity)
                isFirst = false
            }
        }
        // With no matching bucket a new one is made; for example, a file in /DCIM/Camera makes a
        // Camera bucket at index 0.
        if (isFirst) {
            val videoList = ArrayList<FileEntity>()
            videoList.add(entity)
            val map = ArrayMap<String, Any>()
            map["directory_name"] = directoryName
            map["media_type"] = videoList
            // the Camera folder is listed first
            if (directoryName == "Camera") {
                list.add(0, map)
            } else {
                list.add(map)
            }
        }
    }

    @Synchronized
    fun addAudioFile(list: ArrayList<ArrayMap<String, Any>>, file: File) {
        // The parsed entity is added to the flat files list before it is bucketed.
        val audioEntity = MediaFileParse.instance.parseFile(file)
        files.add(audioEntity)
        val directoryName = file.parentFile.name
        var isFirst = true
        list.forEach {
            if (directoryName == it["directory_name"] as String) {
                isFirst = false
                val videoList = (it["media_type"] as ArrayList<AudioEntity>)
                videoList.add(audioEntity)
            }
        }
        if (isFirst) {
            val videoList = ArrayList<AudioEntity>()
            videoList.add(audioEntity)
            val map = ArrayMap<String, Any>()
            map["directory_name"] = directoryName
            map["media_type"] = videoList
            // New audio buckets are always appended, and no folder is moved to the front.
            list.add(map)
        }
    }

}
