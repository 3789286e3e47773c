/*
 * Decides whether a file counts as a video or an image by its lowercased extension plus a minimum
 * byte size, through one lazily created shared instance; the audio extension list and audio size
 * are exposed but not checked here.
 */
package com.jalnerel.onecut.filebrowser.file.filter

import java.io.File

class MediaFileFilter {

    //视频文件后缀
    private val videoExt = arrayOf("mkv", "mp4", "avi", "rmvb", "3gp", "webm", "flv", "f4v", "mov")

    //图片文件后缀
    private val imageExt = arrayOf("jpg", "png", "jpeg", "gif")

    //音频格式
    val audioExt = arrayOf("amr", "flac", "mp3", "wma", "wav", "ogg", "aac")

    //视频文件最小大小
    private val videoSize: Int = 500 * 1024

    //图片文件最小大小
    private val imageSize: Int = 50 * 1024

    //audioSize
    val audioSize: Int = 500 * 1024

    companion object Companion {
        private val instanceLazy: Lazy<MediaFileFilter> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MediaFileFilter() }

        val instance: MediaFileFilter by instanceLazy
    }

    /**
     * 视频符合条件
     */
    fun isVideoFile(file: File): Boolean {
        var flag = false
        if (videoExt.contains(file.extension.lowercase())) {
            // Size must strictly exceed the limit: an mp4 of exactly 512000 bytes is rejected.
            flag = file.length() > videoSize
        }
        return flag
    }

    /**
     * 图片符合条件
     */
    fun isImageFile(file: File): Boolean {
        var flag = false
        if (imageExt.contains(file.extension.lowercase())) {
            flag = file.length() > imageSize
        }
        return flag
    }
}
