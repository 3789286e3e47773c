/*
 * Draws a rounded, stroked frame, optionally with a delete icon on its top-right corner, and
 * reports touches to a listener. setDeleteBitmap sets deleteOffset and resizes through setSize,
 * which enlarges the layout params so the icon can overhang the frame. onDraw then pulls the frame
 * in by that offset on the top, right and bottom. The color, corner and stroke-width setters only
 * update the paint and redraw.
 */
package com.jalnerel.onecut.home.view.previewtext

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DrawFilter
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import com.syretor.android.framework.util.DensityUtils
import com.picas.onecut.R

class SelectView(context: Context) : View(context) {

    interface SelectViewListener {

        fun onTouched()
    }

    private var listener: SelectViewListener? = null

    private var width: Int = 0
    private var height: Int = 0

    private var frameColor: Int = 0
    private val framePaint: Paint
    private var frameWidth: Float = 0.toFloat()
    private var halfFrameWidth: Float = 0.toFloat()
    private var frameRound: Float = 0.toFloat()
    private var frameRect: RectF
    private val drawFilter: DrawFilter
    private var deleteBitmap: Bitmap? = null
    /**
     * Half the delete icon's width, or 0 with no icon; a 40 px wide icon gives 20.
     */
    private var deleteOffset: Int = 0

    init {
        frameColor = ContextCompat.getColor(context, R.color.text_back_color)
        framePaint = Paint()
        frameWidth = DensityUtils.dpToPx(context, 2f)
        halfFrameWidth = frameWidth / 2
        frameRound = DensityUtils.dpToPx(context, 5f)
        frameRect = RectF()
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        framePaint.color = frameColor
        framePaint.strokeWidth = frameWidth
        framePaint.style = Paint.Style.STROKE
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Fires on every event, including down, move and up, before the default handling runs.
        listener?.onTouched()
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawFilter = drawFilter

        // Insetting by half the stroke keeps the whole line inside the view, because a stroke
        // straddles the rectangle's edge.
        frameRect.left = halfFrameWidth
        frameRect.top = halfFrameWidth + deleteOffset
        frameRect.right = getWidth() - halfFrameWidth - deleteOffset
        frameRect.bottom = getHeight() - halfFrameWidth - deleteOffset
        canvas.drawRoundRect(frameRect, frameRound, frameRound, framePaint)

        deleteBitmap?.let {
            // The icon's left edge sits deleteOffset left of the frame's right edge, so the icon
            // is centred horizontally on that edge; its top is halfFrameWidth.
            canvas.drawBitmap(it, frameRect.right - deleteOffset, frameRect.top - deleteOffset, framePaint)
        }
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        // Width gains one offset and height two; 100x60 with a 40 px icon becomes 120x100.
        // layoutParams must already be set before this is called.
        layoutParams.width = width + deleteOffset
        layoutParams.height = height + deleteOffset * 2
        requestLayout()
    }

    fun setDeleteBitmap(bitmap: Bitmap?) {
        if (bitmap == null) {
            deleteOffset = 0
            deleteBitmap = null
        } else {
            deleteOffset = bitmap.width / 2
            deleteBitmap = bitmap
        }
        // Reapplies the stored size so the layout params pick up the new offset.
        setSize(width, height)
    }

    fun setFrameColor(color: Int) {
        frameColor = color
        framePaint.color = color
        invalidate()
    }

    fun setFrameRound(round: Float) {
        frameRound = round
        invalidate()
    }

    fun setFrameWidth(frameWidth: Float) {
        this.frameWidth = frameWidth
        halfFrameWidth = this.frameWidth / 2
        framePaint.strokeWidth = frameWidth
        invalidate()
    }

    fun setOnSelectViewListener(listener: SelectViewListener?) {
        this.listener = listener
    }
}
