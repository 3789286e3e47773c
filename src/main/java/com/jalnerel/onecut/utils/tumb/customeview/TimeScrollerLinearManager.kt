/*
 * Lays items out horizontally, with the orientation and speedFactor set in init after
 * LinearLayoutManager's constructor runs.
 */
package com.jalnerel.onecut.utils.tumb.customeview

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

class TimeScrollerLinearManager(context: Context) : LinearLayoutManager(context) {
    private var speedFactor: Float = 0f

    init {
        orientation = LinearLayoutManager.HORIZONTAL
        this.speedFactor = 10f
    }
}
