package com.jalnerel.onecut.home.view.maintrack

class MainTrackView {

    /**
     * Holds a strong reference to the view, which stays alive as long as this runnable is held.
     */
    private class PositionRunnable(view: MainTrackView) : Runnable {

        private val view: MainTrackView

        init {
            this.view = view
        }

        override fun run() {
            view.setMoveDistance(view.moveDistance)
        }
    }
}
