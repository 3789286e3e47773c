/*
 * On a picture tap, returns its path to the calling activity as the "feedback_path" extra with
 * RESULT_OK and closes the picker.
 */
package com.jalnerel.onecut.setting.feedback.ui

import android.app.Activity
import android.content.Intent
import com.jalnerel.onecut.setting.feedback.album.PictureAdapter

class PictureSelectListener internal constructor(private val activity: BasePicSelectActivity) : PictureAdapter.OnItemClickListener {
    override fun onItemClick(str: String) {
        val it = Intent()
        it.putExtra("feedback_path", str)
        activity.setResult(Activity.RESULT_OK, it)
        activity.finish()
    }
}
