/*
 * Shared touch listener that takes every touch event and does nothing with it.
 */
package com.jalnerel.onecut.home.view.timer

import android.view.MotionEvent
import android.view.View

internal object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }
}
