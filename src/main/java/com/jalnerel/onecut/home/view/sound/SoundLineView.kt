/*
 * Draws a horizontal volume line whose height follows a 0..1 volume, with an optional curved
 * fade-in at the left and fade-out at the right. It also draws a rounded label showing the volume
 * as a percentage with a thumb icon. SoundState holds the volume and fade settings. Fade times
 * become x offsets through pixelsPerStep, which is maxDuration divided by the zoom set in
 * setAudioZoomProportion. Dragging the label up or down changes the volume in 0.01 steps, reports
 * each change to the real-time listener, and reports the final value when the finger lifts or the
 * gesture is cancelled. The setters redraw only when a value actually changes.
 */
package com.jalnerel.onecut.home.view.sound

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DrawFilter
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.picas.onecut.R

class SoundLineView (context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val labelBaseWidth = DensityUtils.dp2px(context, 35f)
    private val labelRadius = DensityUtils.dp2px(context, 3f)
    private val lineWidth = DensityUtils.dp2px(context, 1f)
    private val handleHeight = DensityUtils.dp2px(context, 14f)
    private val labelPadding = DensityUtils.dp2px(context, 5f)
    /**
     * Density-scaled length that is divided by zoomProportion to get pixelsPerStep. For example,
     * 4500 px at zoom 30 gives 150 px per fade-time unit.
     */
    private val maxDuration = DensityUtils.dp2px(context, 1500)
    private val horizontalMargin = DensityUtils.dp2px(context, 24)
    private val verticalMargin = DensityUtils.dp2px(context, 2f)

    private val paint = Paint()
    private val volumeColor = ContextCompat.getColor(context, R.color.main_volume_color)

    private val state = SoundState()

    private var zoomProportion = 30
    private var pixelsPerStep = maxDuration.toFloat() / zoomProportion

    private var labelRect = RectF()
    private var dragStartY = 0f
    /**
     * Vertical travel of the volume line: volume 1 puts it at the top of this range and 0 at the
     * bottom. At construction height is still 0, so the real value is set in onSizeChanged.
     */
    private var usableHeight = (height - (verticalMargin * 2 + handleHeight))
    private var dragging = false
    private var realTimeListener: OnRealTimeVolumeChangeListener? = null
    private var changeListener: OnChangeVolumeListener? = null

    private val drawFilter: DrawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var thumbBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.btn_fast_volume)
    /**
     * Measured once from the first decode; used to centre the thumb on the line and align it to
     * the label's right side.
     */
    private val thumbHalfHeight = thumbBitmap.height / 2
    private val thumbWidth = thumbBitmap.width

    init {
        paint.color = Color.WHITE
        paint.strokeWidth = lineWidth
        paint.textSize = DensityUtils.sp2px(context, 9f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawFilter = drawFilter
        // Maps volume to y. For example, height 100, verticalMargin 4 and handleHeight 28 give
        // usableHeight 64, so volume 0.5 gives 64·0.5 + 14 + 4 = 50, volume 1 gives 18 and volume
        // 0 gives 82.
        val voiceY = usableHeight * (1 - state.volume) + handleHeight / 2f + verticalMargin

        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        // Only four combinations are drawn: fade-in type 0 or 1 with fade-out type 0 or 2. Any
        // other pair draws no line, but the label is still drawn. The setters refuse fade-in type
        // 2 and fade-out type 1.
        when {
            state.fadeInType == 1 && state.fadeOutType == 0 -> {
                val path = Path()
                // The fade-in curve starts at the bottom of the left margin and ends on the volume
                // line at xP2. Its control point sits straight above the start, so it rises
                // steeply and then flattens. A small circle of radius verticalMargin marks the
                // join, and the flat line resumes past the circle.
                val xP1 = horizontalMargin + lineWidth / 2f
                val xP2 = horizontalMargin + state.fadeInTime * pixelsPerStep
                path.moveTo(horizontalMargin + lineWidth / 2f , height - verticalMargin)
                path.quadTo(xP1, voiceY, xP2, voiceY)
                canvas.drawPath(path, paint)
                canvas.drawCircle(xP2 + verticalMargin, voiceY, verticalMargin, paint)
                canvas.drawLine(xP2 + verticalMargin * 2, voiceY,
                        width - horizontalMargin.toFloat(), voiceY, paint)
            }
            state.fadeInType == 0 && state.fadeOutType == 0 -> {
                canvas.drawLine(horizontalMargin.toFloat(), voiceY,
                        width - horizontalMargin.toFloat(), voiceY, paint)
            }
            state.fadeInType == 0 && state.fadeOutType == 2 -> {
                // Mirror of the fade-in: xP1 is where the flat line meets the circle, and the
                // curve runs from the circle down to the bottom of the right margin, with its
                // control point above that end.
                val xP1 = width - horizontalMargin - state.fadeOutTime * pixelsPerStep - lineWidth / 2f
                val xP2 = width - horizontalMargin - lineWidth / 2f
                canvas.drawLine(horizontalMargin.toFloat(), voiceY, xP1, voiceY, paint)
                canvas.drawCircle(xP1 + verticalMargin, voiceY, verticalMargin, paint)
                val path = Path()
                path.moveTo(width - horizontalMargin - lineWidth / 2f, height - verticalMargin)
                path.quadTo(xP2, voiceY, xP1 + verticalMargin + verticalMargin, voiceY)
                canvas.drawPath(path, paint)
            }
            state.fadeInType == 1 && state.fadeOutType == 2 -> {
                val path = Path()
                val xP1 = horizontalMargin + lineWidth / 2f
                val xP2 = horizontalMargin + state.fadeInTime * pixelsPerStep
                path.moveTo(horizontalMargin + lineWidth / 2f , height - verticalMargin)
                path.quadTo(xP1, voiceY, xP2, voiceY)
                canvas.drawPath(path, paint)
                canvas.drawCircle(xP2 + verticalMargin, voiceY, verticalMargin, paint)
                // Both fades together: the flat segment runs only between the two marker circles.
                val xP3 = width - horizontalMargin - state.fadeOutTime * pixelsPerStep - lineWidth / 2f
                val xP4 = width - horizontalMargin - lineWidth / 2f
                canvas.drawLine(xP2 + verticalMargin * 2, voiceY,
                        xP3, voiceY, paint)
                canvas.drawCircle(xP3 + verticalMargin, voiceY, verticalMargin, paint)
                val path2 = Path()
                path2.moveTo(width - horizontalMargin - lineWidth / 2f, height - verticalMargin)
                path2.quadTo(xP4, voiceY, xP3 + verticalMargin + verticalMargin, voiceY)
                canvas.drawPath(path2, paint)
            }
        }

        // The label widens or narrows by one digit's width to fit the text. For example, "5%" is
        // one digit narrower, "100%" is one digit wider, and three-character text such as "50%"
        // uses labelBaseWidth.
        val volumeText = "${(state.volume * 100).toInt()}%"
        val labelWidth: Float
        val textRect = Rect()
        if (volumeText.length == 2) {
            paint.getTextBounds("0", 0, 1, textRect)
            labelWidth = labelBaseWidth - textRect.width()
        } else if (volumeText.length == 4) {
            paint.getTextBounds("0", 0, 1, textRect)
            labelWidth = labelBaseWidth + textRect.width()
        } else {
            labelWidth = labelBaseWidth
        }
        paint.style = Paint.Style.FILL
        // Stored so onTouchEvent can hit-test the label. The label is centred horizontally and
        // moves vertically with the line.
        labelRect = RectF(width / 2f - labelWidth / 2f, voiceY - handleHeight / 2f,
                width / 2f + labelWidth / 2f, voiceY + handleHeight / 2f)
        canvas.drawRoundRect(labelRect, labelRadius, labelRadius, paint)
        paint.color = volumeColor
        paint.getTextBounds(volumeText, 0, volumeText.length, textRect)
        // The text baseline is set half the text height below the line so the digits sit roughly
        // centred. The thumb is right-aligned inside the label's padding.
        canvas.drawText(volumeText, labelRect.left + labelPadding, voiceY + textRect.height() / 2, paint)
        canvas.drawBitmap(thumbBitmap, labelRect.right
                - labelPadding - thumbWidth, voiceY - thumbHalfHeight, paint)
    }

    fun setOnRealTimeVolumeChangeListener(listener: OnRealTimeVolumeChangeListener) {
        realTimeListener = listener
    }

    fun setOnChangeVolumeListener(listener: OnChangeVolumeListener?) {
        changeListener = listener
    }

    /**
     * Not clamped and does not notify either listener; it only redraws when the value differs.
     */
    fun setVolume(volume: Float) {
        if (state.volume != volume) {
            state.volume = volume
            invalidate()
        }
    }

    fun getVolume(): Float {
        return state.volume
    }

    /**
     * Returns -1 when fade-in is off; otherwise the stored time, in the units multiplied by
     * pixelsPerStep.
     */
    fun getSoundFadeInTime(): Float {
        if (state.fadeInType == 0) {
            return -1f
        }
        return state.fadeInTime
    }

    fun getSoundFadeOutTime(): Float {
        if (state.fadeOutType == 0) {
            return -1f
        }
        return state.fadeOutTime
    }

    /**
     * fadeType 1 is refused. Type 0 turns the fade-out off and type 2 draws it; any other value is
     * stored but matches no drawing case.
     */
    fun setSoundFadeOut(fadeType: Int, fadeOutTime: Float) {
        val validTime = fadeType != 1
        if (validTime && (state.fadeOutType != fadeType || state.fadeOutTime != fadeOutTime)) {
            state.fadeOutType = fadeType
            state.fadeOutTime = fadeOutTime
            invalidate()
        }
    }

    /**
     * Mirror of setSoundFadeOut: fadeType 2 is refused, 0 turns the fade-in off and 1 draws it.
     */
    fun setSoundFadeIn(fadeType: Int, fadeInTime: Float) {
        val validTime = fadeType != 2
        if (validTime && (state.fadeInType != fadeType || state.fadeInTime != fadeInTime)) {
            state.fadeInType = fadeType
            state.fadeInTime = fadeInTime
            invalidate()
        }
    }

    /**
     * Rescales how many pixels one unit of fade time spans, then redraws.
     */
    fun setAudioZoomProportion(zoomProportion: Int) {
        this.zoomProportion = zoomProportion
        pixelsPerStep = maxDuration.toFloat() / this.zoomProportion
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (event.x in labelRect.left..labelRect.right &&
                        event.y in labelRect.top..labelRect.bottom) {
                    dragStartY = event.y
                    dragging = true
                    LogWriter.writeTagged("soundLineView")
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    val previous =  state.volume
                    // Moving the finger up (smaller y) raises the volume, and a move of one
                    // usableHeight covers the whole range. For example, usableHeight 64, volume
                    // 0.5 and a finger 8 px lower give 0.375, which rounds to 0.38.
                    val move = previous - (event.y - dragStartY) / usableHeight
                    // Rounds to two decimals, e.g. 0.4567 becomes 0.46.
                    val newVolume = Math.round(move * 100) / 100f
                    // The start point moves by the step taken, so the movement left over is
                    // carried into the next event.
                    dragStartY += (previous - newVolume) * usableHeight
                    // Clamping comes after dragStartY is updated, so past either end the start
                    // point keeps following the finger and reversing direction changes the volume
                    // at once. For example, at volume 1, a 16 px move up sets dragStartY to the
                    // finger's y, and a move back down lowers the volume right away.
                    var recalculate = newVolume
                    if (recalculate > 1f) {
                        recalculate = 1f
                    }
                    if (recalculate < 0f) {
                        recalculate = 0f
                    }
                    // The listener and the redraw fire only on a real change, so small moves that
                    // round to the same step are silent.
                    if (state.volume != recalculate) {
                        state.volume = recalculate
                        realTimeListener?.onRealTimeVolumeChanged(recalculate)
                        invalidate()
                    }
                    LogWriter.writeTagged("soundLineView")
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // The final volume is reported once per drag, on either lift or cancel.
                if (dragging) {
                    LogWriter.writeTagged("soundLineView")
                    dragging = false
                    changeListener?.onVolumeChangeFinished(state.volume)
                }
            }
        }
        return dragging
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputed on every resize, so drags and the volume-to-y mapping use the current height.
        usableHeight = (h - (verticalMargin * 2 + handleHeight))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (thumbBitmap.isRecycled) {
            thumbBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.btn_fast_volume)
        }
    }

    /**
     * onAttachedToWindow decodes the thumb again if this recycled bitmap is needed after the view
     * is attached again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        thumbBitmap.recycle()
    }

    /**
     * Defaults are full volume and both fades off.
     */
    class SoundState {
        var volume = 1f
        var fadeOutType = 0
        var fadeInType = 0
        var fadeOutTime = 0f
        var fadeInTime = 0f
    }

    interface OnRealTimeVolumeChangeListener {
        fun onRealTimeVolumeChanged(volume: Float)
    }

    interface OnChangeVolumeListener {
        fun onVolumeChangeFinished(volume: Float)
    }
}
