package com.jalnerel.onecut.home.view.listener

/**
 * Requests for waveforms and thumbnails, and the content width of a track for the ruler.
 */
interface SoundAmplitudeListener {

    fun generateWaveform(path: String, width: Int, height: Int, uuid: String, isVideo: Boolean)

    fun requestThumbnail(path: String, durationSec: Long, uuid: String)

    fun updateTotalWidth(width: Int, zoomProportion: Int, fromMain: Boolean)
}
