/*
 * Draws an image view as a rounded rectangle with 3dp corners. It clips the canvas to a rounded
 * path, fills it with the background colour and draws the image inside, so the image shows rounded
 * corners.
 */
package com.jalnerel.onecut.home.view.maintrack.video

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import com.syretor.android.framework.util.DensityUtils
import com.picas.onecut.R

class RoundImageView(context: Context) : ImageView(context) {
    private val paint = Paint()
    /**
     * Turns on anti-aliasing and bitmap filtering for the whole canvas, which smooths the clipped
     * curved edge.
     */
    private val drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val radius = DensityUtils.dp2px(context, 3f)
    private var radii: FloatArray? = null //保存四个圆角的值
    private val bounds = RectF()
    private var path: Path? = null
    private var saveCount = 0

    init {
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.color = Color.WHITE
        paint.strokeWidth = DensityUtils.dp2px(context, 1f)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(cns: Canvas) {
        cns.drawFilter = drawFilter
        bounds.left = 0f
        bounds.top = 0f
        bounds.right = width.toFloat()
        bounds.bottom = height.toFloat()

        // Created on the first draw and refilled on every draw, so the path follows the current
        // bounds when the view is resized.
        if (path == null) {
            val tempRadius = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
            radii = tempRadius
            // 创建圆角路径
            path = Path()
        }
        path?.reset()
        path?.addRoundRect(bounds, radii!!, Path.Direction.CCW)
        path?.close()

        cns.drawRoundRect(bounds, radius, radius, paint)
        // The count is taken before save, so restoreToCount removes the clip and anything the
        // superclass left on the canvas stack.
        saveCount = cns.saveCount
        cns.save()
        cns.clipPath(path!!) //设置可绘制区域
        cns.drawColor(ContextCompat.getColor(context, R.color.main_bottom_bg))
        super.onDraw(cns)
        cns.restoreToCount(saveCount)
    }
}
