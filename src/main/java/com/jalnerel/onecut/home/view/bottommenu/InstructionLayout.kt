/*
 * Paints its own background: a filled rounded rectangle with a small triangular arrow under it
 * that points at centerX. Setting centerX invalidates the view, and onDraw rebuilds the arrow path
 * on each pass. When centerX falls within a corner radius of either edge, the arrow is clamped to
 * that corner.
 */
package com.jalnerel.onecut.home.view.bottommenu

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.FrameLayout

import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.picas.onecut.R

import kotlin.math.sqrt

class InstructionLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private val paint: Paint
    private val cornerRadius: Float
    private val arrowHeight: Float
    private val arrowWidth: Float
    private var bottomY: Float
    /**
     * Arrow target in view pixels. It starts at -1, which onDraw treats as left of the corner, so
     * the arrow sits at the left edge until this is set.
     */
    var centerX: Float = -1f

        set(value) {
            field = value
            invalidate()
        }

    private val trianglePath: Path
    private val drawFilter: PaintFlagsDrawFilter

    init {
        paint = Paint()

        cornerRadius = DensityUtils.dpToPx(context, 10f)
        arrowHeight = DensityUtils.dpToPx(context, 8f)
        // Side length of an equilateral triangle with the given height
        arrowWidth = (arrowHeight / (sqrt(3.0) / 2.0)).toFloat()

        bottomY = -1f

        trianglePath = Path()

        paint.apply {
            color = ContextCompat.getColor(context, R.color.main_top_bg)
            style = Paint.Style.FILL
        }

        // Set on the canvas in onDraw so every shape is drawn with anti-aliasing and bitmap
        // filtering turned on.
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        // FrameLayout skips onDraw by default; without this neither the panel nor the arrow would
        // be painted.
        setWillNotDraw(false)
    }

    @SuppressLint("DrawAllocation", "CanvasSize")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        "onDraw +++++++width: ${canvas.width}  height: ${canvas.height}"
        LogWriter.log("you000")
        canvas.drawFilter = drawFilter
        // The rectangle stops cornerRadius above the bottom, leaving a strip where the arrow hangs
        // arrowHeight below bottomY. If the canvas is shorter than cornerRadius, bottomY goes
        // negative and no arrow is drawn.
        bottomY = canvas.height - cornerRadius
        canvas.drawRoundRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat() - cornerRadius, cornerRadius, cornerRadius, paint)

        // Branches are tried in order. With width 300 and cornerRadius 20, centerX 150 takes the
        // first branch, 10 the left branch and 290 the right branch.
        when {
            // Arrow points at centerX
            centerX >= cornerRadius && centerX <= canvas.width - cornerRadius && bottomY >= 0 -> {
                trianglePath.reset()
                trianglePath.moveTo(centerX - (arrowWidth / 2), bottomY)
                trianglePath.lineTo(centerX, bottomY + arrowHeight)
                trianglePath.lineTo(centerX + (arrowWidth / 2), bottomY)
                trianglePath.close()
                canvas.drawPath(trianglePath, paint)
            }
            // Arrow clamped to the left edge
            bottomY >= 0 && centerX < cornerRadius -> {
                trianglePath.reset()
                trianglePath.moveTo(cornerRadius, bottomY)
                trianglePath.lineTo(cornerRadius+(arrowWidth / 2), bottomY + arrowHeight)
                trianglePath.lineTo(cornerRadius+arrowWidth, bottomY)
                trianglePath.close()
                canvas.drawPath(trianglePath, paint)
            }
            // Arrow clamped to the right edge
            bottomY >= 0 && centerX > canvas.width - cornerRadius -> {
                trianglePath.reset()
                trianglePath.moveTo(canvas.width - cornerRadius, bottomY)
                trianglePath.lineTo(canvas.width - cornerRadius - (arrowWidth / 2), bottomY + arrowHeight)
                trianglePath.lineTo(canvas.width - cornerRadius - arrowWidth, bottomY)
                trianglePath.close()
                canvas.drawPath(trianglePath, paint)
            }
        }
    }
}
