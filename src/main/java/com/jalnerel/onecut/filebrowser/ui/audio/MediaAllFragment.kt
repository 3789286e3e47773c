package com.jalnerel.onecut.filebrowser.ui.audio

import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.ui.VideoPhotoActivity

/**
 * All tab: the photo grid over the activity's list of videos and photos.
 */
class MediaAllFragment : MediaPhotoFragment() {
    override fun mediaList(activity: VideoPhotoActivity): ArrayList<FileEntity> = activity.allMediaList
}
