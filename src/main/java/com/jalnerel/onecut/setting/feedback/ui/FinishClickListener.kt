/*
 * Closes the feedback screen when the view it is attached to is clicked.
 */
package com.jalnerel.onecut.setting.feedback.ui

import android.view.View

internal class FinishClickListener(private val activity: FeedbackActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.finish()
    }
}
