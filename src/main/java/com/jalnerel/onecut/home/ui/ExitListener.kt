package com.jalnerel.onecut.home.ui

import com.jalnerel.onecut.home.dialog.ExitDialog

internal class ExitListener constructor(private val activity: MainActivity) : ExitDialog.ExitListener {

    /**
     * Saves the project row and cover, then finishes the activity.
     */
    override fun onExit() {
        MainActivity.saveProjectCover(activity)
        activity.finish()
    }

}
