/*
 * Groups the render surface size with the video, audio, picture and text track lists from the
 * media controller into one Gson-serializable record.
 */
package com.jalnerel.onecut.home.view.information

import com.google.gson.annotations.Expose
import com.jalnerel.onecut.nativelib.media.MediaController

class TotalTrack {
    @Expose
    var surfaceViewHeight = 0

    @Expose
    var surfaceViewWidth = 0

    /**
     * Starts empty, so a list absent from the JSON still leaves a non-null value.
     */
    @Expose
    var videoTracks: List<MediaController.VideoTrack> = ArrayList()

    @Expose
    var audioTracks: List<MediaController.AudioTrack> = ArrayList()

    @Expose
    var pictureTracks: List<MediaController.PictureTrack> = ArrayList()

    @Expose
    var textTracks: List<MediaController.TextTrack> = ArrayList()

}
