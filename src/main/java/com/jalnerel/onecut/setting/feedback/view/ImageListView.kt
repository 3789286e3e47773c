/*
 * View contract through which the presenter hands over the sorted album list for display.
 */
package com.jalnerel.onecut.setting.feedback.view

import com.syretor.android.framework.ui.activity.ActivityProvider
import com.jalnerel.onecut.setting.feedback.picture.Bucket

interface ImageListView : ActivityProvider {

    fun showPictures(buckets: ArrayList<Bucket>)
}
