/*
 * Forwards a click on the back control to the project screen's onBackPressed.
 */
package com.jalnerel.onecut.home.ui

import android.view.View

internal class BackClickListener constructor(private val activity: ProjectManageActivity) : View.OnClickListener {

    override fun onClick(p0: View?) {
        activity.onBackPressed()
    }
}
