/*
 * Handles the new-project tap by logging an analytics event, broadcasting an action_create_project
 * intent with create_project set to true, and then finishing the project screen that owns this
 * listener.
 */
package com.jalnerel.onecut.home.ui

import android.content.Intent
import android.view.View
import com.syretor.android.framework.message.AppEventBroadcaster
import com.jalnerel.onecut.analytics.EventTracker

internal class NewProjectClickListener constructor(private val activity: ProjectManageActivity) : View.OnClickListener {

    override fun onClick(p0: View?) {
        EventTracker.getInstance().logEvent("start_new_project")
        val broadIntent = Intent("action_create_project")
        broadIntent.putExtra("create_project", true)
        AppEventBroadcaster.sendBroadcast(broadIntent)
        activity.finish()
    }
}
