package com.jalnerel.onecut.home.view.listener

/**
 * Times of a secondary track in seconds: offset on the timeline, start in the source, duration.
 * fadeChange is set by trims and cuts, which drop the fades.
 */
interface AudioTrackChangeListener {

    fun notifyAudioTrackChanged(offset: Float, start: Float, duration: Float, uuid: String, trackType: Int, fadeChange: Boolean = true)
}
