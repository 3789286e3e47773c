/*
 * Shows a horizontal time ruler: setTotalTime fills a caller-supplied LinearLayout with one
 * labeled view per second, framed by half-screen spacers. setScrollerLayout must run first,
 * because setTotalTime writes into that layout and the lateinit field throws if it is unset. Only
 * every tickInterval-th second gets a visible width, while the rest stay in the row at zero size.
 * All touches are swallowed, so users cannot drag it and it scrolls only when code scrolls it.
 */
package com.jalnerel.onecut.utils.tumb.customeview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.utils.tumb.bean.TimeStamp
import com.picas.onecut.R
import java.util.Locale

/**
 * 时间滚动轴
 */
class CustomTimeScroller : HorizontalScrollView {
    private lateinit var mScrollerLayout: LinearLayout //wrapper layout
    private lateinit var inflater: LayoutInflater //填充器
    private var totalTime: Long = 0 //总时间
    private var itemWidth: Int = 0 //item宽度
    private var itemHeight: Int = 0 //item高度
    private var stepWidth: Float = 0.toFloat()  //每步宽度
    /**
     * Example: a 1080 px screen gives itemWidth 216, so with tickInterval 4 stepWidth is 54 and
     * contentWidth is 54 * 4 / 1 = 216.
     */
    private var contentWidth: Int = 0 //每个item包含的宽度 = stepWidth * tickInterval / scale
    private var paddingWidth: Int = 0        //padding宽度
    private val times = ArrayList<TimeStamp>() //时间项集
    private var tickInterval: Int = 4 //每个item显示的时间间隔
    private var scale: Int = 1 //缩放因子

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context)
    }

    private fun initialize(context: Context) {//初始化view信息
        //HorizontalScrollview 隐藏水平滚动条
        overScrollMode = OVER_SCROLL_NEVER
        isHorizontalScrollBarEnabled = false
        // Returning true for every event keeps HorizontalScrollView from handling drags, so users
        // cannot scroll it by hand.
        setOnTouchListener(TouchConsumer)
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        //初始化项宽度\高度
        itemWidth = DensityUtils.getScreenSize(OneCut.instance).x / 5
        itemHeight = DensityUtils.dpToPx(OneCut.instance, 20f).toInt()
        // Half the screen width is used for the spacer before and after the items, so the first
        // item starts at the screen's middle when scroll is zero.
        paddingWidth = DensityUtils.getScreenSize(OneCut.instance).x / 2
        //初始化步宽
        stepWidth = (itemWidth / tickInterval).toFloat()
        contentWidth = (stepWidth * tickInterval / scale).toInt()
    }

    fun setScrollerLayout(scrollerLayout: LinearLayout) {
        this.mScrollerLayout = scrollerLayout
    }

    fun setTotalTime(duration: Long) {
        this.totalTime = duration
        times.clear()
        // The range starts at 1, so a duration of 0 or less adds no items and only the two spacers
        // appear.
        for (i in 1..totalTime) {
            val seconds = (i % 60).toInt()
            val minutes = (i / 60 % 60).toInt()
            // Example: i = 3725 gives 5 seconds, 62 % 60 = 2 minutes and 1 hour, formatted as
            // 01:02:05.
            val hours = (i / 3600).toInt()
            val text = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
            val timeStamp = TimeStamp(text, i.toInt())
            times.add(timeStamp)
        }
        // Under 40 seconds each second gets a visible item; otherwise only every fourth second
        // does.
        if (totalTime < 40) {
            tickInterval = 1
        } else {
            tickInterval = 4
        }
        stepWidth = (itemWidth / tickInterval).toFloat()
        contentWidth = (stepWidth * tickInterval / scale).toInt()
        val prefixView = View(context)
        val prefixLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        prefixLayoutParams.width = paddingWidth
        prefixLayoutParams.height = itemHeight
        prefixView.layoutParams = prefixLayoutParams
        // Clearing first lets setTotalTime be called again without stacking old items.
        mScrollerLayout.removeAllViews()
        mScrollerLayout.addView(prefixView)
        populateTimeItems()
    }

    @SuppressLint("InflateParams")
    private fun populateTimeItems() {//填充时间项
        for (pack in times) {
            val itemView = inflater.inflate(R.layout.cl, null)
            val time = itemView.findViewById<TextView>(R.id.mm)
            val point = itemView.findViewById<View>(R.id.hp)
            val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            time.text = pack.text
            // The last second's item hides its marker view.
            if (pack.point == totalTime.toInt()) {
                point.visibility = View.GONE
            }
            // Seconds off the tick still get a view, but with zero size and zero margins they take
            // no room in the row.
            if (pack.point % tickInterval == 0) {
                layoutParams.width = itemWidth
                layoutParams.height = itemHeight
                layoutParams.setMargins(1, 0, 1, 0)
                itemView.layoutParams = layoutParams
            } else {
                layoutParams.width = 0
                layoutParams.height = 0
                layoutParams.setMargins(0, 0, 0, 0)
                itemView.layoutParams = layoutParams
            }
            mScrollerLayout.addView(itemView)
        }
        //填充后缀
        val postfixView = View(getContext())
        val postfixLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        postfixLayoutParams.width = paddingWidth
        postfixLayoutParams.height = itemHeight
        postfixView.layoutParams = postfixLayoutParams
        mScrollerLayout.addView(postfixView)
    }

    /**
     * 单例声明 Consumer
     */
    private object TouchConsumer : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return true
        }
    }
}
