package com.jalnerel.onecut.filebrowser.ui.audio

import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.ui.VideoPhotoActivity

/**
 * Videos tab: the photo grid over the activity's video list.
 */
class VideoFragment : MediaPhotoFragment() {
    override fun mediaList(activity: VideoPhotoActivity): ArrayList<FileEntity> = activity.videoList
}
