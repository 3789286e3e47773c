/*
 * Extends the shared clip state with a secondary clip's placement: the main track it belongs to,
 * its scroll offset, its widths and its front distances.
 */
package com.jalnerel.onecut.home.view.information

import com.google.gson.annotations.Expose
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackIconView

class SecondaryTrackInformation : BaseInformation() {
    //归属于第几个主轴
    @Expose
    var position = 0

    //滚动的x
    @Expose
    var currentX = 0F

    //裁剪距离 关键帧
    @Expose
    var cutFrontDistance = 0F

    //当前时间中音轨的宽度
    @Expose
    var secondaryTrackWidth = 0F

    //当前时间中音轨的宽度  默认
    @Expose
    var defaultSecondaryTrackWidth = 0F

    //音轨头尾时间距离头部的距离 关键帧
    @Expose
    var defaultFrontDistance = 0F

    /**
     * Left out of the JSON; reading it before it is set throws.
     */
    @Expose(deserialize = false, serialize = false)
    lateinit var secondaryTrackIconView: SecondaryTrackIconView
}
