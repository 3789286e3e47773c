/*
 * Holds one export's sizes, track lists, paths and titles as a Serializable object, so
 * NotifyService can carry it in intent extras under "cmdEntity".
 */
package com.jalnerel.onecut.export.model

import com.jalnerel.onecut.nativelib.media.MediaController

import java.io.Serializable

class ExportEntity : Serializable {
    var size = Resolution()
    var sourceSize = Resolution()
    var videoTracks: List<MediaController.VideoTrack> = mutableListOf()
    var audioTracks: List<MediaController.AudioTrack> = mutableListOf()
    var pictureTracks: List<MediaController.PictureTrack> = mutableListOf()
    var path = ""
    var playerId = 0L
    var durations = LongArray(5)
    var title = ""
    var out = ""
    /**
     * Changes the existing size object in place rather than replacing it, so anything sharing that
     * Resolution sees the new values.
     */
    fun setSize(width: Int, height: Int) {
        size.width = width
        size.height = height
    }
}
