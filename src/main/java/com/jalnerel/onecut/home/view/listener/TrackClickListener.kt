package com.jalnerel.onecut.home.view.listener

/**
 * Presses and touches on the main track and the secondary tracks.
 */
interface TrackClickListener {

    fun onTrackPressed(index: Int, trackType: Int)

    fun onTrackTouched(position: Int, selected: Boolean)

    fun onSecondaryTrackPressed(position: Int, trackType: Int)
}
