/*
 * Stateless touch listener whose onTouch returns true, so every touch counts as handled.
 */
package com.jalnerel.onecut.filter

import android.view.MotionEvent
import android.view.View

internal object EmptyTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Consumes every touch event.
        return true
    }
}
