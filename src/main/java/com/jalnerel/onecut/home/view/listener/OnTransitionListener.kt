package com.jalnerel.onecut.home.view.listener

/**
 * Transition of the clip with the given uuid: type and duration in seconds.
 */
interface OnTransitionListener {

    fun onTransitionChanged(uuid: String, type: Int, time: Float)
}
