package com.jalnerel.onecut.home.view.gesture

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent

/**
 * One-finger drag. moveDelta is the total displacement since onMoveBegin; the gesture begins with
 * the first event fed (a down, or a move when feeding starts mid-touch) and ends on up or cancel.
 */
class MoveGestureDetector(context: Context, private val listener: MoveGestureListener) {

    val moveDelta = PointF()
    private var state = IDLE
    private var pointerId = -1
    private var lastX = 0f
    private var lastY = 0f

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (state == MOVING) listener.onMoveEnd()
                state = IDLE
            }
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP -> {
                if (state == IDLE) {
                    state = if (listener.onMoveBegin()) MOVING else REFUSED
                    moveDelta.set(0f, 0f)
                } else if (state == MOVING && event.getPointerId(0) == pointerId
                        && (event.getX(0) != lastX || event.getY(0) != lastY)) {
                    moveDelta.offset(event.getX(0) - lastX, event.getY(0) - lastY)
                    listener.onMove(this)
                }
                // A new first finger (the old one lifted) continues from where it is, without a jump.
                pointerId = event.getPointerId(0)
                lastX = event.getX(0)
                lastY = event.getY(0)
            }
        }
        return state == MOVING
    }

    interface MoveGestureListener {
        fun onMove(detector: MoveGestureDetector): Boolean
        fun onMoveBegin(): Boolean
        fun onMoveEnd()
    }

    companion object {
        private const val IDLE = 0
        private const val MOVING = 1
        private const val REFUSED = 2
    }
}
