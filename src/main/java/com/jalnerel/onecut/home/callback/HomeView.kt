/*
 * Contract for a screen that supplies an activity and can show a track at an offset, open a
 * picker, show empty, or refresh.
 */
package com.jalnerel.onecut.home.callback

import com.syretor.android.framework.ui.activity.ActivityProvider
import com.jalnerel.onecut.home.view.information.TotalTrack
import com.jalnerel.onecut.utils.database.module.OpDbModule

interface HomeView: ActivityProvider {
    fun showTrack(moduleEntity: OpDbModule, totalTrack: TotalTrack, offset: Int)
    fun openPicker(requestCode: Int)
    fun showEmpty()
    fun refresh()
}
