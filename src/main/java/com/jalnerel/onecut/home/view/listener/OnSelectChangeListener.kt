package com.jalnerel.onecut.home.view.listener

/**
 * Timeline position (seconds) and the selections on the tracks.
 */
interface OnSelectChangeListener {

    fun onScrollPositionChanged(seconds: Float)

    fun onTransitionSelected(index: Int, overlapTime: Float, transitionType: Int, transitionTime: Float)

    fun onTrackSelected(trackType: Int, path: String, uuid: String, selected: Boolean, duration: Float)

    fun onTouchDown()

    fun onVolumeChanged(uuid: String, trackType: Int, volume: Float)
}
