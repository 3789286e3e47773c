/*
 * Forwards a click on a view to the picture-selection activity's back handling, same as pressing
 * back.
 */
package com.jalnerel.onecut.setting.feedback.ui

import android.view.View

internal class BackClickListener(private val activity: BasePicSelectActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.onBackPressed()
    }
}
