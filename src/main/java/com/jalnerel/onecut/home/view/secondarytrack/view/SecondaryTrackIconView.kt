/*
 * Draws one icon on a secondary voice, picture or text track. The icon sits above an outline along
 * the bottom of the view that has no top edge. The icon slides sideways by a capped offset and
 * sits at one of three heights. Voice and text tracks show one of two bundled icons, picked by
 * selection state. Picture tracks load a picture by path off the UI thread, lay it over the track
 * colour, cut it to a pin shape with a round top and a narrow tip, and keep the result in
 * BitmapCacheUtils. Setters change the shared size and position fields and call invalidate so
 * onDraw repaints. A touch on the icon goes to the TrackClickListener, and bitmaps are recycled on
 * detach and rebuilt later.
 */
package com.jalnerel.onecut.home.view.secondarytrack.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.home.utils.BitmapCacheUtils
import com.jalnerel.onecut.home.utils.BitmapUtils
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.picas.onecut.R
import org.jetbrains.anko.doAsync

/**
 * position is only handed back through the listener. trackType must be one of the companion
 * constants for anything to be drawn: other values get the music colour and onDraw draws nothing.
 */
@SuppressLint("ViewConstructor")
class SecondaryTrackIconView(
    context: Context,
    var position: Int,
    private val trackType: Int,
    private val listener: TrackClickListener?
) : View(context) {
    private val paint = Paint()
    /**
     * Applied to the canvas at the start of every onDraw, so arcs, lines and scaled bitmaps get
     * anti-aliasing and bitmap filtering; the first argument clears no flags.
     */
    private val drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // 仅针对图片轨道形状
    private val path = Path()
    /**
     * With a 74px-wide pin (halfPath 37), tan 30° of about 0.577 and cos 30° of about 0.866 give
     * offsets of about 21.4 and 32.0 below the circle centre for the lower curve points.
     */
    private val tanThirty = Math.tan(Math.toRadians(30.0))
    private val cosThirty = Math.cos(Math.toRadians(30.0))

    // 轨道背景色
    private val backColor: Int
    /**
     * Half of the drawn icon width. Voice and text tracks set it from the selected icon at init;
     * picture tracks set it only after the async load.
     */
    private var halfWidth: Float = 0.toFloat()
    /**
     * Used by the touch hit test and as the start of the outline's side lines.
     */
    private var iconHeight: Int = 0
    /**
     * Least x of the icon centre at zero offset, and the inset of the outline's right edge from
     * the view's right side.
     */
    private var iconPadding: Float = 0.toFloat()
    /**
     * Diameter of the outline's two bottom corner arcs.
     */
    private var arcSize: Float = 0.toFloat()
    private var strokeWidth: Float = 0.toFloat()
    /**
     * Gap between the bottom line and the view bottom, and the inset of the picture inside its pin
     * outline.
     */
    private var borderWidth: Float = 0.toFloat()
    // 仅针对图片轨道适用
    private var bitmapWidth: Int = 0
    private var bitmapHeight: Int = 0
    /**
     * Icon top at level 0. The side lines always start at topOffset + iconHeight + arcSize,
     * whatever the level.
     */
    private var topOffset: Float = 0.toFloat()
    private var currentTop: Float = 0.toFloat()
    // 仅针对图片轨道，弧的高度
    private var curveHeight: Float = 0F
    /**
     * Both are recomputed from the canvas width on every draw.
     */
    private var iconLeft: Float = 0.toFloat()
    private var iconRight: Float = 0.toFloat()
    /**
     * Cache key and source path of the picture; empty until setSecondaryTrackIconPath runs on a
     * picture track.
     */
    private var iconPath = ""
    /**
     * Masked picture ready to draw. It is recycled on detach, and onDraw treats a recycled bitmap
     * the same as null.
     */
    private var trackBitmap: Bitmap? = null

    // 绘制path上弧相关
    private var iconBottom = 0f
    /**
     * onDraw and drawTrackPath both use these as scratch. onDraw sets pathTop and iconBottom for
     * the outline before drawTrackPath overwrites them, so each frame's outline still gets fresh
     * values.
     */
    private var pathTop = 0f
    private var pathLeft = 0f
    private var bitmapX = 0f
    private var pathWidth = 0f

    /**
     * Sideways slide of the icon, capped by setCurrentLeftDistance, with no lower bound.
     */
    private var currentLeftDistance: Float = 0.toFloat()
    private var currentViewLevel = 0
    private var iconSelected = false

    /**
     * Set only for voice and text tracks; picture tracks keep them null.
     */
    private var defaultBitmap: Bitmap? = null
    private var selectedBitmap: Bitmap? = null

    init {
        // 全部轨道
        iconPadding = DensityUtils.dpToPx(context, 24f)
        arcSize = DensityUtils.dpToPx(context, 6f)
        strokeWidth = DensityUtils.dpToPx(context, 2f)
        borderWidth = DensityUtils.dpToPx(context, 1f)
        // 仅针对图片轨道，bitmap宽、高，背景是圆角矩形圆弧高度
        bitmapWidth = DensityUtils.dpToPx(context, 37)
        bitmapHeight = DensityUtils.dpToPx(context, 44)
        topOffset = DensityUtils.dpToPx(context, 10f)
        // Depth of the tip-side control points below the shape top. At 40dp against a 44dp bitmap
        // height, they sit close to the tip.
        curveHeight = DensityUtils.dpToPx(context, 40f)
        currentTop = topOffset
        iconPath = ""

        // backColor is a val, so each branch assigns it once. Picture tracks take their size later
        // from the loaded picture.
        when (trackType) {
            TRACK_TYPE_VOICE -> {
                defaultBitmap =
                        BitmapFactory.decodeResource(context.resources, R.mipmap.v)
                selectedBitmap =
                        BitmapFactory.decodeResource(context.resources, R.mipmap.w)
                halfWidth = selectedBitmap!!.width / 2f
                iconHeight = selectedBitmap!!.height
                backColor = ContextCompat.getColor(context, R.color.music_back_color)
            }
            TRACK_TYPE_BITMAP -> {
                backColor = ContextCompat.getColor(context, R.color.picture_edge_color)
            }
            TRACK_TYPE_TEXT -> {
                defaultBitmap =
                        BitmapFactory.decodeResource(context.resources, R.mipmap.x)
                selectedBitmap =
                        BitmapFactory.decodeResource(context.resources, R.mipmap.y)
                halfWidth = selectedBitmap!!.width / 2f
                iconHeight = selectedBitmap!!.height
                backColor = ContextCompat.getColor(context, R.color.text_back_color)
            }
            else -> backColor = ContextCompat.getColor(context, R.color.music_back_color)
        }

        // The paint starts in the track colour. onDraw resets stroke, style and colour on every
        // pass because drawTrackPath leaves the paint white.
        paint.strokeWidth = strokeWidth
        paint.color = backColor
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawFilter = drawFilter
        // Track types other than these three draw nothing.
        when (trackType) {
            // 不加载图片的轨道
            TRACK_TYPE_VOICE, TRACK_TYPE_TEXT -> {
                paint.strokeWidth = strokeWidth
                paint.style = Paint.Style.STROKE
                paint.color = backColor

                // 计算左右padding，保证icon居中
                iconLeft = if (halfWidth < iconPadding) {
                    // This equals iconPadding, so iconLeft is the larger of halfWidth and
                    // iconPadding. With iconPadding 48 and halfWidth 39, iconLeft is 48 and the
                    // icon is drawn from x 9 at zero offset.
                    halfWidth + (iconPadding - halfWidth)
                } else {
                    halfWidth
                }
                // The right edge is tied to the view width and ignores the offset, so the outline
                // stays put while the icon slides.
                iconRight = canvas.width - iconPadding

                //  底部固定外形
                paint.strokeCap = Paint.Cap.ROUND
                // With a 2dp stroke centred 1dp above the bottom, the bottom line's lower edge
                // meets the view's bottom edge.
                iconBottom = canvas.height - borderWidth
                // Each corner arc's box runs from pathTop to iconBottom, a height of arcSize minus
                // borderWidth, and the side lines stop at pathTop.
                pathTop = (canvas.height - arcSize).toFloat()
                // 左-下
                canvas.drawArc(
                    iconLeft, pathTop, iconLeft + arcSize, iconBottom,
                    90F, 90f, false, paint
                )
                // 右-下
                canvas.drawArc(
                    iconRight - arcSize, pathTop, iconRight, iconBottom,
                    0F, 90f, false, paint
                )
                // 左竖线
                canvas.drawLine(iconLeft, topOffset + iconHeight + arcSize, iconLeft, pathTop, paint)
                // 右竖线
                canvas.drawLine(iconRight, topOffset + iconHeight + arcSize, iconRight, pathTop, paint)
                // 底线
                canvas.drawLine(
                    iconLeft + arcSize / 2, iconBottom,
                    iconRight - arcSize / 2, iconBottom, paint
                )

                // Both icons use the same x and y, so switching on selection does not move the
                // icon.
                if (iconSelected) {
                    if (selectedBitmap != null) {
                        canvas.drawBitmap(
                            selectedBitmap!!,
                            iconLeft - halfWidth + currentLeftDistance,
                            currentTop, paint
                        )
                    }
                } else {
                    if (defaultBitmap != null) {
                        canvas.drawBitmap(
                            defaultBitmap!!,
                            iconLeft - halfWidth + currentLeftDistance,
                            currentTop, paint
                        )
                    }
                }
            }
            // Same outline as for voice and text, with the masked picture in place of the bundled
            // icons.
            TRACK_TYPE_BITMAP -> { // 图片轨道
                if (halfWidth > 0f) {
                    paint.strokeWidth = strokeWidth
                    paint.style = Paint.Style.STROKE
                    paint.color = backColor

                    // 计算左右padding，保证icon居中
                    iconLeft = if (halfWidth < iconPadding) {
                        halfWidth + (iconPadding - halfWidth)
                    } else {
                        halfWidth
                    }
                    iconRight = canvas.width - iconPadding

                    //  底部固定外形
                    paint.strokeCap = Paint.Cap.ROUND
                    iconBottom = canvas.height - borderWidth
                    pathTop = (canvas.height - arcSize).toFloat()
                    // 左-下
                    canvas.drawArc(
                        iconLeft, pathTop, iconLeft + arcSize, iconBottom,
                        90F, 90f, false, paint
                    )
                    // 右-下
                    canvas.drawArc(
                        iconRight - arcSize, pathTop, iconRight, iconBottom,
                        0F, 90f, false, paint
                    )
                    // 左竖线
                    canvas.drawLine(
                        iconLeft,
                        topOffset + iconHeight + arcSize,
                        iconLeft,
                        pathTop,
                        paint
                    )
                    // 右竖线
                    canvas.drawLine(
                        iconRight,
                        topOffset + iconHeight + arcSize,
                        iconRight,
                        pathTop,
                        paint
                    )
                    // 底线
                    canvas.drawLine(
                        iconLeft + arcSize / 2, iconBottom,
                        iconRight - arcSize / 2, iconBottom, paint
                    )

                    // 画bitmap外形
                    if (null != trackBitmap && !trackBitmap!!.isRecycled) {
                        // The extra borderWidth insets the picture, matching pathLeft and pathTop
                        // in drawTrackPath so the pin outline lines up with it.
                        canvas.drawBitmap(trackBitmap!!, iconLeft - halfWidth + currentLeftDistance + borderWidth, currentTop + borderWidth, paint)

                        // The white outline is drawn after the picture so it lies on top.
                        if (iconSelected) {
                            drawTrackPath(canvas)
                        }
                    } else {
                        // Reached when trackBitmap is null or recycled, as after a detach. The
                        // masked picture is then rebuilt on the UI thread from the cached source
                        // and stored back under iconPath.
                        trackBitmap = createBackgroundBitmap(BitmapUtils.scaleBitmap(BitmapCacheUtils.getCachedBitmap(iconPath),
                                bitmapWidth, bitmapHeight))

                        if (null != trackBitmap) {
                            canvas.drawBitmap(trackBitmap!!, iconLeft - halfWidth + currentLeftDistance + borderWidth, currentTop + borderWidth, paint)

                            if (iconSelected) {
                                drawTrackPath(canvas)
                            }
                            BitmapCacheUtils.putSecondaryIconPicture(iconPath, trackBitmap!!)
                        }
                    }
                }
            }
        }
    }

    /**
     * Strokes the pin outline in white at the picture's current position. It uses the same curve
     * recipe as maskBitmapToShape, shifted by the offset and border. The paint stays white until
     * the next onDraw resets it.
     */
    private fun drawTrackPath(canvas: Canvas) {
        paint.color = android.graphics.Color.WHITE
        paint.strokeWidth = strokeWidth
        pathTop = currentTop + borderWidth
        pathLeft = currentLeftDistance + iconLeft - halfWidth + borderWidth
        iconBottom = currentTop + iconHeight - borderWidth

        // 获取layout的坐标
        bitmapX = iconLeft + currentLeftDistance
        // The pin is as wide as the picture bitmap, not 2 * halfWidth, which includes the stroke.
        pathWidth = bitmapWidth.toFloat()
        path.reset()

        val halfPath = pathWidth / 2
        // The path starts at the bottom tip. It curves up the left side to a point on the circle,
        // then to the circle's leftmost point, over the top half, and back down the right side to
        // the tip.
        path.moveTo(pathLeft + halfPath, iconBottom)
        // 底部两条贝塞尔曲线
        path.quadTo(pathLeft + (12f * pathWidth / 25f), pathTop + curveHeight, pathLeft + (pathWidth / 4f), pathTop + halfPath + (halfPath * cosThirty).toFloat())
        // The control point lies straight below the circle's leftmost point, so the curve arrives
        // vertically and joins the arc smoothly.
        path.quadTo(pathLeft, pathTop + halfPath + (halfPath * tanThirty).toFloat(), pathLeft, pathTop + halfPath)
        // 中间圆弧
        path.arcTo(pathLeft, pathTop, pathLeft + pathWidth, pathTop + pathWidth, 180f, 180f, true)
        // 底部另外两条贝塞尔曲线
        path.quadTo(pathLeft + pathWidth, pathTop + halfPath + (halfPath * tanThirty).toFloat(), pathLeft + (3 * pathWidth) / 4, pathTop + halfPath + (halfPath * cosThirty).toFloat())
        // The control x of 13/25 mirrors the left side's 12/25 about the centre.
        path.quadTo(pathLeft + (13f * pathWidth / 25f), pathTop + curveHeight, pathLeft + halfPath, iconBottom)

        canvas.drawPath(path, paint)
    }

    fun setSecondaryTrackIconPath(iconPath: String) {
        if (trackType == TRACK_TYPE_BITMAP) {
            this.iconPath = iconPath
            // Decoding and masking run off the UI thread. The results are applied on the UI
            // thread through post, where invalidate may be called.
            doAsync {
                // The cached masked picture is used first. Only on a miss or a recycled entry is
                // the source scaled, backed with colour and masked again.
                var bitmap = BitmapCacheUtils.getSecondaryIconPicture(iconPath)
                if (bitmap == null || bitmap.isRecycled) {
                    bitmap = createBackgroundBitmap(BitmapUtils.scaleBitmap(BitmapCacheUtils.getCachedBitmap(iconPath),
                            bitmapWidth, bitmapHeight))
                    if (bitmap != null) {
                        BitmapCacheUtils.putSecondaryIconPicture(iconPath, bitmap)
                    }
                }
                val result = bitmap
                post {
                    trackBitmap = result
                    if (result != null) {
                        // Adds strokeWidth so the outline fits around the bitmap. At 2x density, the
                        // 74px bitmap with a 4px stroke gives halfWidth 39 and iconHeight 92. This
                        // runs on the UI thread, and onDraw skips picture tracks until halfWidth
                        // is above zero.
                        halfWidth = (result.width + strokeWidth) / 2f
                        iconHeight = (result.height + strokeWidth).toInt()
                    }
                    invalidate()
                }
            }
        }
    }

    /**
     * Flattens the scaled picture onto a bitmapWidth by bitmapHeight tile filled with the track
     * colour, so transparent or uncovered areas show the colour. It then returns a pin-masked copy
     * and recycles the tile. Null or recycled input gives null.
     */
    private fun createBackgroundBitmap(bitmap: Bitmap?): Bitmap? {
        if (null != bitmap && !bitmap.isRecycled) {
            val bgBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444)
            val bgCanvas = Canvas(bgBitmap)
            bgCanvas.drawColor(backColor)
            bgCanvas.drawBitmap(bitmap, 0F, 0F, null)

            val shapedBitmap = maskBitmapToShape(bgBitmap)
            bgBitmap.recycle()
            return shapedBitmap
        }

        return null
    }

    /**
     * The path is filled opaque onto a transparent tile, then the bitmap is drawn with SRC_IN,
     * which keeps its pixels only where the tile already has cover.
     */
    private fun maskBitmapToShape(bitmap: Bitmap?): Bitmap? {
        if (null != bitmap && !bitmap.isRecycled) {
            val canvasBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444)
            val canvas = Canvas(canvasBitmap)
            // 空心圆的画笔
            val circlePaint = Paint()
            val path = Path()
            circlePaint.isAntiAlias = true
            val halfPath = bitmapWidth / 2f
            // The path is in tile coordinates. The tip is a flat edge borderWidth wide, centred at
            // the bottom, and lineTo plus close seal it.
            path.moveTo((bitmapWidth - borderWidth) / 2F, bitmapHeight.toFloat())
            // bitmapWidth / 4 and 3 * bitmapWidth / 4 are integer divisions, so a width of 74
            // gives 18 and 55.
            path.quadTo((12 * bitmapWidth / 25f), curveHeight, (bitmapWidth / 4).toFloat(), halfPath + (halfPath * cosThirty).toFloat())
            path.quadTo(0F, halfPath + (halfPath * tanThirty).toFloat(), 0F, halfPath)
            // The top half-circle has diameter bitmapWidth, so in a 74 by 88 tile the circle
            // centre is at y 37 and the tip at y 88.
            path.arcTo(0F, 0F, bitmapWidth.toFloat(), bitmapWidth.toFloat(), 180f, 180f, true)
            path.quadTo(bitmapWidth.toFloat(), halfPath + (halfPath * tanThirty).toFloat(), (3 * bitmapWidth / 4).toFloat(), halfPath + (halfPath * cosThirty).toFloat())
            path.quadTo((13 * bitmapWidth / 25f), curveHeight, (bitmapWidth + borderWidth) / 2F, bitmapHeight.toFloat())
            path.lineTo((bitmapWidth - borderWidth) / 2F, bitmapHeight.toFloat())
            path.close()
            // circlePaint still has the default FILL style and opaque colour here, which gives
            // full cover for SRC_IN.
            canvas.drawPath(path, circlePaint)

            circlePaint.style = Paint.Style.STROKE
            circlePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, 0F, 0F, circlePaint)
            return canvasBitmap
        }

        return null
    }

    /**
     * Repaints only when the state changes, but a selected view is raised above its siblings on
     * every call.
     */
    fun setSelect(isSelect: Boolean) {
        if (isSelect != iconSelected) {
            iconSelected = isSelect
            invalidate()
        }
        if (iconSelected) {
            bringToFront()
        }
    }

    /**
     * Level 0 puts the icon top at topOffset, level 1 at half of it, and any other level at 0.
     * With topOffset 20px that gives 20, 10 and 0.
     */
    fun setCurrentViewLevel(level: Int) {
        LogWriter.writeTagged("setCurrentViewLevel")
        if (level != currentViewLevel) {
            currentViewLevel = level
            currentTop = when (level) {
                0 -> topOffset
                1 -> topOffset / 2f
                else -> 0F
            }
            invalidate()
        }
    }

    /**
     * Worked cap: width 400, iconPadding 48, halfWidth 39, arcSize 12 and borderWidth 2 give 305.
     * The cap reads the current width, so before layout the width is 0 and the cap is negative.
     */
    fun setCurrentLeftDistance(leftDistance: Float) {
        if (leftDistance != currentLeftDistance) {
            var maxDistance = width - iconPadding - halfWidth - arcSize / 2 - borderWidth
            currentLeftDistance = if (leftDistance > maxDistance) maxDistance else leftDistance
            invalidate()
        }
    }

    fun getCurrentLeftDistance(): Float = currentLeftDistance

    /**
     * The hit box is centred on iconPadding plus the offset, halfWidth to each side. It runs from
     * the view top to iconHeight and ignores currentTop. Only ACTION_DOWN is checked, and View's
     * default handling decides the return value.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> if (event.x >= iconPadding + currentLeftDistance - halfWidth
                    && event.x <= iconPadding + 2 * halfWidth + currentLeftDistance - halfWidth
                    && event.y <= iconHeight) {
                LogWriter.writeTagged("trackIconView")
                if (iconSelected) {
                    // The listener gets the selection state from before any change; this view does
                    // not toggle it.
                    listener?.onTrackTouched(position, iconSelected)
                } else {
                    listener?.onTrackTouched(position, iconSelected)
                }

                listener?.onSecondaryTrackPressed(position, trackType)
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * Only voice and text icons are decoded again, since picture tracks leave defaultBitmap null;
     * their masked picture is rebuilt in onDraw instead.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The icons recycled at detach are decoded again for the next draw.
        if (defaultBitmap?.isRecycled == true) {
            defaultBitmap = BitmapFactory.decodeResource(context.resources, if (trackType == TRACK_TYPE_VOICE) R.mipmap.v else R.mipmap.x)
            selectedBitmap = BitmapFactory.decodeResource(context.resources, if (trackType == TRACK_TYPE_VOICE) R.mipmap.w else R.mipmap.y)
        }
    }

    /**
     * References are kept after recycle. The isRecycled checks in onAttachedToWindow and onDraw
     * rely on this to know a rebuild is needed.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (defaultBitmap != null) {
            defaultBitmap!!.recycle()
        }
        if (selectedBitmap != null) {
            selectedBitmap!!.recycle()
        }
        if (trackBitmap != null) {
            trackBitmap!!.recycle()
        }
    }

    /**
     * Codes the owner passes as trackType; 2, 3 and 4 select voice, picture and text.
     */
    companion object {
        private const val TRACK_TYPE_VOICE = 2
        private const val TRACK_TYPE_BITMAP = 3
        private const val TRACK_TYPE_TEXT = 4
    }
}
