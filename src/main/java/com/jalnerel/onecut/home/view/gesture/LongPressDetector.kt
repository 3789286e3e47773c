package com.jalnerel.onecut.home.view.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Feed gestureDetector the touches; a long press calls the listener.
 */
class LongPressDetector(context: Context, private val listener: LongPressListener) {

    val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            listener.onLongPress()
        }
    })

    interface LongPressListener {
        fun onLongPress()
    }
}
