/*
 * Draws one marker per clip boundary over the main track: a slanted line across the transition's
 * overlap, and a white rounded square with an icon picked by transition type and selection. The
 * list holds the transitionsInformation of every clip but the first, so entry i is the boundary in
 * front of clip i+1. Positions come from the marker rectangles that
 * MainTrackView.updateItemPosition fills in. setSelectedIndex takes a clip index and shifts it by
 * one.
 */
package com.jalnerel.onecut.home.view.maintrack.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DrawFilter
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.support.v4.content.ContextCompat
import android.view.View
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.home.view.information.MainTrackInformation
import com.jalnerel.onecut.home.view.information.TransitionsInformation
import com.picas.onecut.R

class TransitionView(context: Context) : View(context) {

    /**
     * 转场信息
     */
    private val transitions = ArrayList<TransitionsInformation>()

    /**
     * 被选中的图片下标
     */
    private var selectedIndex = -1

    /**
     * 画笔
     */
    private val paint = Paint()

    /**
     * 画笔线条宽度
     */
    private val strokeWidth = DensityUtils.dp2px(context, 2f)

    /**
     * 线条一半的宽度
     */
    private val halfStrokeWidth = strokeWidth / 2f

    /**
     * 线条左右预留
     */
    private val horizontalPadding = DensityUtils.dp2px(context, 13f)

    /**
     * 背景圆角，白色的背景和选中的背景
     */
    private val cornerRadius = DensityUtils.dp2px(context, 3f)

    /**
     * 转场图片内边距
     */
    private val iconPadding = DensityUtils.dp2px(context, 7f)

    /**
     * 图片
     */
    private var bitmap: Bitmap? = null

    /**
     * 图片ID
     */
    private var bitmapResId: Int = 0

    /**
     * 转场宽度的一半
     */
    private var halfTransitionWidth = 0f

    /**
     * 画笔Filter模式
     */
    private val drawFilter: DrawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        paint.color = Color.WHITE
        paint.strokeWidth = strokeWidth
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawFilter = drawFilter
        transitions.forEachIndexed { index, transition ->
            paint.color = ContextCompat.getColor(context, R.color.main_bottom_bg)
            // A transition of type -1 has no overlap, so the line spans only the marker; otherwise
            // half the overlap is added on each side.
            halfTransitionWidth = if (transition.transitionType != -1) transition.transitionWidth / 2f else 0f
            // horizontalPadding equals the 13dp half marker size, so left + padding is the overlap
            // middle. The line runs from middle - half width at the bottom to middle + half width
            // at the top: middle 199 with a 50 px overlap gives 174 to 224, the same diagonal that
            // splits the tap shapes. Half a stroke past each edge keeps the ends from being cut.
            canvas.drawLine(transition.transitionLeft + horizontalPadding - halfTransitionWidth,
                canvas.height.toFloat() + halfStrokeWidth,
                transition.transitionRight - horizontalPadding + halfTransitionWidth,
                -halfStrokeWidth, paint)

            // The selected marker uses a separate icon set; types not listed fall back to the icon
            // used for -1.
            bitmapResId = if (selectedIndex == index) {
                when (transition.transitionType) {
                    1 -> R.mipmap.bn
                    0 -> R.mipmap.br
                    -1 -> R.mipmap.bp
                    19 -> R.mipmap.bt
                    18 -> R.mipmap.bl
                    8 -> R.mipmap.bh
                    else -> R.mipmap.bp
                }
            } else {
                when (transition.transitionType) {
                    1 -> R.mipmap.bm
                    0 -> R.mipmap.bq
                    -1 -> R.mipmap.bo
                    19 -> R.mipmap.bs
                    18 -> R.mipmap.bk
                    8 -> R.mipmap.bg
                    else -> R.mipmap.bo
                }
            }

            if (bitmapResId > 0) {
                bitmap = BitmapFactory.decodeResource(context.resources, bitmapResId)
                val isSelected = selectedIndex == index
                bitmap?.run {
                    paint.color = Color.WHITE
                    paint.style = Paint.Style.FILL
                    //背景颜色
                    canvas.drawRoundRect(transition.transitionLeft, transition.transitionTop,
                        transition.transitionRight, transition.transitionBottom,
                        cornerRadius, cornerRadius, paint)

                    // The selected marker gets an outline on top of the white fill.
                    if (isSelected) {
                        paint.style = Paint.Style.STROKE
                        //描边颜色
                        paint.color = ContextCompat.getColor(context, R.color.time_point_color)
                        canvas.drawRoundRect(transition.transitionLeft, transition.transitionTop,
                            transition.transitionRight, transition.transitionBottom,
                            cornerRadius, cornerRadius, paint)
                    }

                    // The icon is inset by iconPadding from the marker's top left corner.
                    canvas.drawBitmap(this, transition.transitionLeft + iconPadding,
                        transition.transitionTop + iconPadding, paint)
                }
            }
        }
    }

    /**
     * 设置转场设置
     */
    fun setTransitions(list: ArrayList<MainTrackInformation>, needBringToFront: Boolean) {
        // The first clip's transition is skipped, so fewer than two clips give no markers.
        transitions.clear()
        list.size.let {
            for (i in 1 until it) {
                transitions.add(list[i].transitionsInformation)
            }
        }
        if (needBringToFront) {
            bringToFront()
        }
        invalidate()
    }

    /**
     * 设置选中位置
     */
    fun setSelectedIndex(position: Int) {
        // Takes a clip index: clip 3 highlights entry 2, the boundary in front of clip 3, and 0
        // gives -1, no highlight.
        selectedIndex = position - 1
        invalidate()
    }

    /**
     * 释放图片资源
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        bitmap?.recycle()
    }
}
