package com.jalnerel.onecut.home.view.listener

interface EditScrollCallback {

    fun onTrackUpdated()

    fun onTrackReleased()

    fun onTrackStopped()
}
