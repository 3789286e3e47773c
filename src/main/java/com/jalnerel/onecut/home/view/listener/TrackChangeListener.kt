package com.jalnerel.onecut.home.view.listener

import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation

/**
 * Position, width, add and delete changes of the secondary tracks.
 */
interface TrackChangeListener {

    fun onTrackXChanged(information: SecondaryTrackInformation, currentX: Float)

    fun updateTrackWidth(width: Int, skipScrollNotify: Boolean = false)

    fun onTrackMoved(trackType: Int, position: Int, uuid: String)

    fun onTrackDeleted(trackPosition: Int)
}
