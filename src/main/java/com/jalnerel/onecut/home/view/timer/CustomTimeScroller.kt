/*
 * A horizontal scroller that hosts a TimerView ruler and forwards its scroll position to it. Its
 * own touches are consumed by ConsumeTouchListener, so they do not scroll it. setScrollerLayout
 * must run before any scroll change, because it sets the lateinit timerView and timerStartOffset.
 * It also sizes the left and right spacer views to that offset.
 */
package com.jalnerel.onecut.home.view.timer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.syretor.android.framework.util.DensityUtils
import com.picas.onecut.R

class CustomTimeScroller : HorizontalScrollView {

    private lateinit var timerLayout: LinearLayout
    lateinit var timerView: TimerView
    private var timerStartOffset: Int = 0

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    private fun initView() {
        overScrollMode = OVER_SCROLL_NEVER       // no overscroll effect

        isHorizontalScrollBarEnabled = false

        setOnTouchListener(ConsumeTouchListener)
    }

    fun setScrollerLayout(timerScroller: CustomTimeScroller) {
        timerLayout = timerScroller.findViewById(R.id.fm)
        timerView = TimerView(context)
        val leftPadding = timerScroller.findViewById<View>(R.id.fp)
        val rightPadding = timerScroller.findViewById<View>(R.id.fq)

        val screenWidth = DensityUtils.getScreenSize(context).x
        // Half the screen minus half the zero label's width; for example, a 1080px screen and a
        // textHalfWidth of 20 give 520.
        timerStartOffset = screenWidth/2 - timerView.textHalfWidth

        // set parent view padding
        run {
            val layoutParams = leftPadding.layoutParams
            // A spacer with no layout params keeps its size.
            if (layoutParams != null) {
                layoutParams.width = timerStartOffset
                layoutParams.height = DensityUtils.dpToPxInt(context, 1)
                leftPadding.layoutParams = layoutParams
            }

            val layoutParams2 = rightPadding.layoutParams
            if (layoutParams2 != null) {
                layoutParams2.width = timerStartOffset
                layoutParams2.height = DensityUtils.dpToPxInt(context, 1)
                rightPadding.layoutParams = layoutParams2
            }
        }
        timerLayout.addView(timerView)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Example with an offset of 520: scrolling to 700 moves the ruler by 180, and any scroll
        // at or below 520 passes 0.
        if (l > timerStartOffset) {
            timerView.setMoveDistance(l - timerStartOffset)
        } else {
            timerView.setMoveDistance(0)
        }
    }
}
