package com.jalnerel.onecut.home.ui

import com.jalnerel.onecut.home.dialog.ExitDialog

internal class ExitListener constructor(private val activity: MainActivity) : ExitDialog.ExitListener {

    /**
     * Shows the track dialog, then finishes the activity.
     */
    override fun onExit() {
        MainActivity.showTrackDialog(activity)
        activity.finish()
    }

}
