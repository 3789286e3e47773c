package com.jalnerel.onecut.home.view.track

/**
 * Told (from a worker thread) when a picture track's bitmap is in the cache, so the timeline can
 * redraw its tile.
 */
interface PictureTrackStrip {
    fun onPictureLoaded(uuid: String)
}
