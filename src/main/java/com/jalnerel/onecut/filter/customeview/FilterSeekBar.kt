/*
 * A SeekBar that edits one filter's parameter in one of several modes picked by an integer code,
 * showing the value in a TextView and reporting it through ValueCallback. bind must run first: it
 * copies the chosen filter into previewModule, sets the range and label for the mode, and
 * registers the bar as its own listener. During a drag, onProgressChanged updates the label and
 * previews the working copy. onStopTrackingTouch writes the final strength and command string and
 * commits the copy. In mode 106 the bar snaps to seven speed steps and onDraw paints tick marks.
 */
package com.jalnerel.onecut.filter.customeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.filter.menu.FilterMenu
import com.picas.onecut.R

class FilterSeekBar : SeekBar, SeekBar.OnSeekBarChangeListener {

    /**
     * Must be set through setValueChangeListener before any progress change, since most modes call
     * it without a check.
     */
    private lateinit var valueCallback: ValueCallback

    /**
     * Mode code from bind; it picks the branch in each callback and also decides the fade
     * direction, where 111 builds an "out" command and 110 an "in" command.
     */
    private var mode: Int = 0

    /**
     * Wall-clock time of the last strength write in onProgressChanged, used to limit those writes
     * to one per 100 ms.
     */
    private var lastUpdateTime: Long = 0

    private lateinit var descText: TextView
    /**
     * A private copy of the bound filter, so drag edits change only this copy until it is passed
     * to the callback.
     */
    private lateinit var previewModule: FilterMenu.FilterItem
    /**
     * Track length in hundredths of a second, for example 3.2 s gives 320; it is read by bind in
     * modes 110 and 111, so setTrackTime must be called first.
     */
    private var trackTimeValue: Int = 0

    /**
     * Start and end times in milliseconds, divided by 1000 when building fade commands.
     */
    private var startTime: Long = 0L
    private var endTime: Long = 0L

    private lateinit var canvas: Canvas
    private val paint: Paint = Paint(Paint.DITHER_FLAG)
    /**
     * Only mode 106 turns this on.
     */
    private var drawTicks = false
    private var tickSpacing: Int = 0
    /**
     * Index of the tick under the thumb, which onDraw leaves out; -1 draws all seven.
     */
    private var skippedTick = 3

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val heightMeasureSpecAgain = View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY)

        // Splits the inner width into six gaps, giving seven ticks that line up with speed steps 0
        // to 6 on a bar whose max is 60.
        tickSpacing = (measuredWidth - paddingEnd - paddingStart) / 6
    }

    fun setValueChangeListener(listener: ValueCallback) {
        valueCallback = listener
    }

    fun setStartTime(time: Long) {
        startTime = time
    }

    fun setEndTime(time: Long) {
        endTime = time
    }

    // stored in hundredths of a second
    fun setTrackTime(trackTime: Float) {
        trackTimeValue = (trackTime * 100f).toInt()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

        val curTime = System.currentTimeMillis()
        // Within 100 ms of the last write the strength is left alone, but the label and callbacks
        // below still run on every change.
        if (Math.abs(curTime - lastUpdateTime) > 100) {
            lastUpdateTime = curTime
            previewModule.strength = progress
        }

        when (this.mode) {

            101 -> {
                descText.text = String.format("强度 %d", progress)
                valueCallback.onPreviewUpdated(previewModule)
            }

            102 -> {
                // Shows progress less 50, so 0..100 reads as -50..50 around the neutral middle.
                descText.text = String.format("%s %d", context.getString(previewModule.nameResId), progress - 50)
                applyEffectValue(progress, previewModule)
                valueCallback.onPreviewUpdated(previewModule)
            }

            108 -> {
                descText.text = String.format("%s %d", context.getString(previewModule.nameResId), progress)
                valueCallback.onValueChanged(progress.toString(), this.mode)
                // Converts to a fraction, for example 75 gives "0.75".
                previewModule.cmdValue = (progress / 100f).toString()
                valueCallback.onPreviewUpdated(previewModule)
            }

            110, 111 -> {
                updateTimeLabel(progress, previewModule)
            }

            106 -> {
                updateSpeed(seekBar!!.progress, previewModule)
            }

            else -> {}
        }
    }

    /**
     * On release each mode stores the final strength and command string, then commits the copy.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        when (this.mode) {

            101 -> {
                previewModule.strength = progress
                descText.text = String.format("强度 %d", progress)
                valueCallback.onPreviewCommitted(previewModule)
            }

            102 -> {
                previewModule.strength = progress
                descText.text = String.format("%s %d", context.getString(previewModule.nameResId), progress - 50)
                applyEffectValue(progress, previewModule)
                valueCallback.onPreviewCommitted(previewModule)
            }

            108 -> {
                previewModule.cmdValue = (progress / 100f).toString()
                previewModule.strength = progress
                descText.text = String.format("%s %d", context.getString(previewModule.nameResId), progress)
                valueCallback.onPreviewCommitted(previewModule)
            }

            106 -> {
                updateSpeed(progress, previewModule, true)
                valueCallback.onPreviewCommitted(previewModule)
            }

            110, 111 -> {
                updateTimeLabel(progress, previewModule, true)
                valueCallback.onPreviewCommitted(previewModule)
            }

            else -> {}
        }
    }

    /**
     * Snaps progress to the nearest multiple of 10, rounding a remainder of exactly 5 down. For
     * example, 37 has segment 3 and remainder 7, so step 4 gives 40 and scale 2, and 25 gives step
     * 2, 20 and scale -2. A negative scale stands for a slowdown, so -2 becomes a speed of 0.5
     * while the label reads "Speed -2x".
     */
    private fun updateSpeed(progress: Int, preview: FilterMenu.FilterItem, movedFinished: Boolean = false) {

        val segment = progress / 10
        val segReminder = progress % 10
        var step = segment + if (segReminder > 5) 1 else 0
        var roundProgress = step * 10

        // setProgress re-enters onProgressChanged with the snapped value, which snaps to itself,
        // so no further change follows.
        setProgress(roundProgress)
        skippedTick = step

        val scale = when (step) {
            0 -> -8
            1 -> -4
            2 -> -2
            3 -> 1
            4 -> 2
            5 -> 4
            6 -> 8
            else -> -8
        }

        val speedValue =
            if (scale > 0) 1f * scale
            else 1f / Math.abs(scale)

        descText.text = String.format("Speed %dx", scale)
        // Only a finished move writes strength and cmdValue; a drag changes just the label and the
        // hidden tick.
        if (movedFinished) {
            preview.strength = roundProgress
            preview.cmdValue = speedValue.toString()
        }

        if (!movedFinished) {
            // While dragging, a progress within 5 of the snapped value returns early, before
            // skippedTick is reset to -1 and before a redraw is posted.
            if (progress <= roundProgress + 5 && progress >= roundProgress - 5) {
                return
            }
            skippedTick = -1
        }
        this.postInvalidate()
    }

    /**
     * Progress is in hundredths of a second. On release, 111 builds "out" with the fade start
     * counted back from endTime, and 110 builds "in" from startTime. For example, endTime 10000
     * and progress 150 give "out,8.5,1.5", and startTime 2000 gives "in,2.0,1.5". During a drag
     * only onValueChanged fires, with the seconds as text.
     */
    private fun updateTimeLabel(progress: Int, preview: FilterMenu.FilterItem, movedFinished: Boolean = false) {
        if (movedFinished) {
            preview.strength = progress

            if (this.mode == 111) {
                preview.cmdValue = "out,${endTime / 1000f - progress / 100f},${progress / 100f}"
            } else {
                preview.cmdValue = "in,${startTime / 1000f},${progress / 100f}"
            }
        } else {
            valueCallback.onValueChanged((progress / 100f).toString(), this.mode)
        }
        descText.text = String.format("%s %.1fs", context.getString(previewModule.nameResId), progress / 100f)
    }

    fun bind(text: TextView, filter: FilterMenu.FilterItem, mode: Int) {

        // The bar is its own listener, so the callbacks above run only after bind.
        this.setOnSeekBarChangeListener(this)

        // The copy takes the listed fields one by one, so the bound filter itself is never
        // changed.
        previewModule = FilterMenu.FilterItem()
        previewModule.path = filter.path
        previewModule.nameResId = filter.nameResId
        previewModule.parentType = filter.parentType
        previewModule.filterType = filter.filterType
        previewModule.cmdValue = filter.cmdValue
        previewModule.moduleId = filter.moduleId
        previewModule.cmdKey = filter.cmdKey
        previewModule.cmdSecondKey = filter.cmdSecondKey
        previewModule.strength = filter.strength

        this.mode = mode
        descText = text

        // Returning false leaves touch handling to the SeekBar.
        this.setOnTouchListener { _, _ -> false }
        this.progressDrawable = if (mode == 106)
            ContextCompat.getDrawable(context, R.drawable.b_)
        else
            ContextCompat.getDrawable(context, R.drawable.ba)
        this.thumb = ContextCompat.getDrawable(context, R.drawable.b8)

        drawTicks = false

        when (mode) {

            101 -> {
                max = 100
                progress = filter.strength
                text.text = String.format("强度 %d", progress)
            }

            102 -> {
                max = 100
                progress = filter.strength
                text.text = String.format("%s %d", context.getString(previewModule.nameResId), progress - 50)
            }

            108 -> {
                max = 100
                progress = filter.strength
                previewModule.cmdValue = (progress / 100f).toString()
                text.text = String.format("%s %d", context.getString(previewModule.nameResId), progress)
            }

            110, 111 -> {
                // The fade range is the track time less the value from getFadeValue, kept between
                // 0 and 500 hundredths (5 s). For example, 320 less 100 gives a max of 220.
                var min =  trackTimeValue - FilterMenu.instance.getFadeValue(111 == this.mode)
                if (min <= 0) {
                    min = 0
                } else if (min >= 500) {
                    min = 500
                }
                max = min
                progress = filter.strength
                updateTimeLabel(progress, previewModule)
            }

            106 -> {
                drawTicks = true
                // Seven steps of 10, from 0 to 60.
                max = 60
                setProgress(filter.strength)
                StringBuilder("progress=").append(progress)
                LogWriter.writeMessage("zx-FilterSeekBar")
                updateSpeed(progress, previewModule)
            }

            else -> {
                max = 100
                progress = filter.strength
                text.text = String.format("%s %d", context.getString(previewModule.nameResId), progress)
            }
        }

        this.postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Holds the latest canvas; drawing below uses the parameter.
        this.canvas = canvas
        super.onDraw(canvas)

        if (drawTicks) {
            var leftStart = paddingStart * 1f
            paint.isAntiAlias = true
            paint.color = ContextCompat.getColor(context, R.color.color_eb4554)
            paint.strokeWidth = 3f
            paint.style = Paint.Style.FILL

            // Each tick is a 3 px line starting at the vertical centre and stepping right by
            // tickSpacing from the start padding.
            for (tick in 0..6) {
                if (tick != skippedTick) {
                    canvas.drawLine(leftStart, height / 2.0f, leftStart, -height / 4f, paint)
                }
                leftStart = leftStart + tickSpacing * 1f
            }
        }
    }

    companion object {
        /**
         * Maps a 0..100 slider value to a filter parameter, with 50 as the neutral point and a
         * separate linear formula on each side. A result equal to the neutral value is sent as
         * "NONE" instead of a number.
         */
        @JvmStatic
        fun applyEffectValue(value: Int, preview: FilterMenu.FilterItem) {

            when (preview.filterType) {
                301 -> { // 0.3-7

                    // At 50 the lower formula gives 0.3 + 0.7 = 1; at 100 the upper gives 1.1 +
                    // 5.9 = 7.
                    val exposure = if (value < 0 || 50 < value)
                    1.1f + (value - 50) * 5.9f / 50f // 比50大, 范围是 1.1-->7
                    else
                    0.3f + value * 0.7f / 50f // 比50小, 范围是 0.3-->1

                    if (exposure == 1f) {
                        preview.cmdValue = "NONE"
                    } else {
                        preview.cmdValue = exposure.toString()
                    }
                }

                302 -> { // -1.5-1.5

                    // At 50 the lower formula gives -1.5 + 2.5 = 1; at 100 the upper gives 1.5.
                    val contrast = if (value < 0 || 50 < value)
                    1f + (value - 50) * 0.5f / 50f // 比50大, 范围是 1-->1.5
                    else
                -1.5f + value * (1f + 1.5f) / 50f // 比50小, 范围是 -1.5-->1

                    if (contrast == 1f) {
                        preview.cmdValue = "NONE"
                    } else {
                        preview.cmdValue = contrast.toString()
                    }
                }

                303 -> {

                    // The result falls as value rises: 0 gives 1000, 50 gives 100 (neutral), 51
                    // gives 99 and 100 gives 1. The whole-number part goes into the expression
                    // string.
                    val sharpen = if (value < 0 || 50 < value)
                    101f - ((value - 50) / 50f * 100f) // 比50大 范围是 100-->1
                    else
                    1000f - (value / 50f * (1000f - 100f)) // 比50小 范围是1000-->100

                    if (sharpen == 100f) {
                        preview.cmdValue = "NONE"
                    } else {
                        preview.cmdValue = "0," + "'1+squish(1-(Y+X)/${sharpen.toInt()})'"
                    }
                }

                304 -> { // 0.1-10

                    // At 50 the lower formula gives 1; at 100 the upper gives 10; at 0 it gives
                    // 0.1.
                    val temperature = if (value < 0 || 50 < value)
                    1.1f + (value - 50) * 8.9f / 50f // 比50大, 范围是 1.1-->10
                    else
                    0.1f + value * 0.9f / 50f // 比50小, 范围是 0.1-->1

                    if (temperature == 1f) {
                        preview.cmdValue = "NONE"
                    } else {
                        preview.cmdValue = temperature.toString()
                    }
                }

                305 -> { // 0-3

                    // At 50 the result is 1; at 100 it is 3 and at 0 it is 0.
                    val saturation = if (value < 0 || 50 < value)
                    1f + (value - 50) * 2 / 50f // 比50大, 范围是 1-->3
                    else
                    value / 50f // 比50小, 范围是 0-->1

                    if (saturation == 1f) {
                        preview.cmdValue = "NONE"
                    } else {
                        preview.cmdValue = saturation.toString()
                    }
                }

                306 -> { // -0.5-0.5

                    // Neutral is 0 here, not 1: 0 gives -0.5, 50 gives 0 and 100 gives 0.5.
                    val highlight = if (value < 0 || 50 < value)
                    (value - 50) / 50f * 0.5f // 比50大, 范围是 0-->0.5
                    else
                    value / 50f * 0.5f - 0.5f

                    if (highlight == 0f) {
                        preview.cmdValue = "NONE"
                    } else {
                        preview.cmdValue = highlight.toString()
                    }
                }

            }
        }
    }

    /**
     * onValueChanged gets raw text during drags in modes 108, 110 and 111, onPreviewUpdated gets
     * the working copy during drags, and onPreviewCommitted gets it on release.
     */
    interface ValueCallback {
        fun onValueChanged(value: String, mode: Int)
        fun onPreviewUpdated(item: FilterMenu.FilterItem)
        fun onPreviewCommitted(item: FilterMenu.FilterItem)
    }
}
