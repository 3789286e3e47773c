/*
 * A time ruler that draws labels at a fixed pixel spacing for the stretch of the timeline that is
 * scrolled into view. updateScroll turns a scroll offset into a start and end tick window.
 * initData collects every tick in that window that is divisible by zoomProportion, and onDraw
 * places them mTicks apart, starting at drawOffset. Ticks that are whole multiples of mFrames show
 * TimeFormatter text for drawTime / mFrames, and the others show the remainder with an f suffix.
 * While totalDuration is 0, nothing is drawn.
 */
package com.jalnerel.onecut.home.view.timer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.DrawFilter
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.TypefaceCompat
import android.view.View
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.export.model.TimeFormatter
import com.picas.onecut.R

@SuppressLint("RestrictedApi")
class TimerView(context: Context) : View(context) {

    val padding: Int

    private val textSize: Float
    val textHeight: Int
    private val textPaint = Paint()
    private val halfTextHeight: Float
    private val textBaseline: Float
    private var lastTextWidth: Float
    val measuredTextWidth: Int
    val mTicks = DensityUtils.dpToPx(context, 50f)
    private val drawTimeList = ArrayList<Long>()
    private val mFrames = 30
    private val dotRadius: Float
    private val tickMarkOffset = DensityUtils.dpToPx(context, 25f)

    private val mPadding = DensityUtils.getScreenSize(context).x / 2
    /**
     * The window reaches three half-screens past the scroll offset, while its start trails the
     * offset by mPadding.
     */
    private val mBehindLength = mPadding * 3

    private var drawOffset = 0f
    private var drawX = 0f

    var totalDuration = 0L
    private var startTime = 0L
    private var endTime = 0L
    var mPosition = 0
    var zoomProportion = 30


    init {
        textSize = DensityUtils.spToPx(context, 10f)
        padding = DensityUtils.dpToPxInt(context, 2)
        dotRadius = DensityUtils.dpToPx(context, 1.5f)

        textPaint.textSize = textSize
        textPaint.color = ContextCompat.getColor(context, R.color.color_444444)
        textPaint.typeface = TypefaceCompat.createFromResourcesFontFile(context, context.resources, R.font.a, "", 0)

        val fontMetrics = textPaint.fontMetrics
        halfTextHeight = (fontMetrics.bottom - fontMetrics.top) / 2
        // Baseline that centres the glyphs vertically within the font's top-to-bottom band.
        textBaseline = (fontMetrics.bottom - fontMetrics.top) / 2 + (Math.abs(fontMetrics.ascent) - fontMetrics.descent) / 2

        lastTextWidth = textPaint.measureText(TimeFormatter.format(0))
        // Fixed width of the zero label, used for textHalfWidth and for drawOffset.
        measuredTextWidth = lastTextWidth.toInt()

        val textHeight = halfTextHeight * 2
        // Rounds up to a whole pixel: 13.2 gives 14, and 13.0 stays 13.
        this.textHeight = if (textHeight > textHeight.toInt()) {
            textHeight.toInt() + 1
        } else {
            textHeight.toInt()
        }
    }

    private val drawFilter: DrawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    val textHalfWidth: Int //half text width
        get() = measuredTextWidth / 2

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)


        canvas.drawFilter = drawFilter

        drawX = drawOffset

        for (i in 0 until drawTimeList.size) {
            val drawTime = drawTimeList[i]
            // whole seconds are shown as a time, other ticks as a frame count
            val time = if (drawTime % mFrames == 0L) {
                TimeFormatter.format((drawTime / mFrames).toLong())
            } else {
                (drawTime % mFrames).toString() + "f"
            }

            // A tick of n steps is centred at n * mTicks plus half the zero label's width, because
            // drawOffset and the zero branch both add that half width. Its dot sits tickMarkOffset
            // to the right of drawX.
            if (drawTime != 0L) {
                lastTextWidth = textPaint.measureText(time)
                canvas.drawCircle(drawX+tickMarkOffset, halfTextHeight , dotRadius, textPaint)
                canvas.drawText(time, drawX + mTicks - lastTextWidth /2, textBaseline , textPaint)
                drawX += mTicks
            } else {
                // the zero label starts at the current x without a dot
                lastTextWidth = textPaint.measureText(time)
                canvas.drawText(time, drawX, textBaseline, textPaint)
                    drawX += (lastTextWidth/2)
            }
        }
    }

    fun setMoveDistance(offsetFromLeft: Int) {
        updateScroll(offsetFromLeft)
    }

    fun updateScroll(offsetFromLeft: Int) {
        mPosition = offsetFromLeft

        val position = offsetFromLeft - mPadding
        // Example with mTicks 150px, zoomProportion 30, mPadding 540 and an offset of 1500: the
        // position is 960, so startTime is 960 * 30 / 150 = 192. endTime is (1500 + 1620) * 30 /
        // 150 = 624, capped at totalDuration. The float mTicks makes these float divisions.
        startTime = if (position < 0) 0 else (position * zoomProportion / mTicks).toLong()
        endTime = ((offsetFromLeft + mBehindLength) * zoomProportion / mTicks).toLong()
        if (endTime > totalDuration) {
            endTime = totalDuration
        }

        initData()
    }

    /**
     * Collects the visible tick times and the x offset of the first one
     */
    private fun initData() {
        drawTimeList.clear()
        if (totalDuration > 0) {
            var start = -1L
            // For the window 192..624 with zoom 30, this collects 210, 240 and so on up to 600,
            // and start becomes 210.
            for (i in startTime..endTime) {
                if (i % zoomProportion == 0L) {

                    if (start == -1L) start = i

                    drawTimeList.add(i)
                }
            }
            // The division here is integer division. With a start of 210, 210 / 30 = 7 gives 6 *
            // mTicks plus half the text width. If no tick was found, start stays -1, and -1 / 30
            // truncates to 0, which gives 0f.
            drawOffset = if (start / zoomProportion <= 0) {
                0f
            } else {
                ((start / zoomProportion - 1) * mTicks) + (measuredTextWidth.toFloat() / 2)
            }
        }
        invalidate()
    }
}
