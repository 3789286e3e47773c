/*
 * A mutable set of fields that TrackEditor fills per type; one field means different things by
 * type, for example index holds separate or oldIndex.
 */
package com.jalnerel.onecut.editor.command

import android.graphics.Bitmap

import com.jalnerel.onecut.nativelib.media.MediaController

class EditCommand {
    /**
     * -1 marks that no type is set.
     */
    var type: Int = -1
    var timestamp: Long = 0
    var path: String = ""
    var value: String = ""
    var loop = false
    var videoTracks = ArrayList<MediaController.VideoTrack>()
    var pictureTracks = ArrayList<MediaController.PictureTrack>()
    var textTracks = ArrayList<MediaController.TextTrack>()
    var audioTracks = ArrayList<MediaController.AudioTrack>()
    var intValue = 0
    var floatValue = 1f
    var index = -1
    var extra = -1
    var replace = false
    var append = false
    var enabled = true
    var flag = false
    var bitmap: Bitmap? = null
}
