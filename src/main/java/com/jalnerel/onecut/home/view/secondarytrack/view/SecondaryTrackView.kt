/*
 * Draws a track strip with a grab icon at each end and reports touches on it. For types 2 and 4 it
 * fills an inset rectangle with a per-type colour. For type 3 it tiles a picture, fitted to the
 * track height and kept in BitmapCacheUtils, from left to right and crops the last tile.
 * setTrackType must run before setPicturePath, because the path is stored only when the type is
 * already 3. A touch-down in either end strip goes to OnSecondaryViewListener and a touch-down
 * elsewhere goes to TrackClickListener, with the position and type. The icon bitmaps are recycled
 * on detach and decoded again on attach.
 */
package com.jalnerel.onecut.home.view.secondarytrack.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DrawFilter
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.home.utils.BitmapCacheUtils
import com.jalnerel.onecut.home.utils.BitmapUtils
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.picas.onecut.R
import org.jetbrains.anko.doAsync

@SuppressLint("ViewConstructor")
class SecondaryTrackView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val paint: Paint = Paint()
    /**
     * Width of each end strip. It holds a handle icon and takes handle touches, insets the
     * coloured rectangle, and is the x where picture tiles start.
     */
    private val edgeWidth: Float = DensityUtils.dp2px(context, 24f)
    /**
     * Subtracted from the view width in drawTrack to get the width to tile. Its dp value is twice
     * edgeWidth's, so tiles that start at edgeWidth stop about edgeWidth short of the right edge.
     */
    private val reservedWidth: Float = DensityUtils.dp2px(context, 48f)
    /**
     * Each icon is centred horizontally on this x inside its end strip.
     */
    private val iconHalfWidth = edgeWidth / 2f
    private val strokeWidth = DensityUtils.dp2px(context, 2f)
    private val cornerRadius = DensityUtils.dp2px(context, 10f)
    /**
     * Stays -1 until setPosition; it is passed back unchanged in both listener callbacks.
     */
    private var position = -1
    /**
     * At -1, or any value other than 2, 3 or 4, onDraw returns before drawing anything, icons
     * included.
     */
    private var trackType = -1
    private var backColor = ContextCompat.getColor(context, R.color.music_back_color)
    private val trackHeight = DensityUtils.dp2px(context, 35)
    private var picturePath = ""
    /**
     * One shared rectangle: prepareBackground resets it to the full view bounds on every draw, and
     * callers then shrink it in place.
     */
    private var trackRect: RectF = RectF()
    private val drawFilter: DrawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var leftIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ico_press_left)
    private var rightIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ico_press_right)
    /**
     * Measured once from the first decode; bitmaps decoded again in onAttachedToWindow come from
     * the same resources.
     */
    private val leftIconHalfWidth = leftIcon.width / 2f
    private val leftIconHalfHeight = leftIcon.height / 2f
    private val rightIconHalfWidth = rightIcon.width / 2f
    private val rightIconHalfHeight = rightIcon.height / 2f
    private var secondaryListener: OnSecondaryViewListener? = null
    private var clickListener: TrackClickListener? = null
    private var pictureBitmap: Bitmap? = null
    /**
     * Scratch state for drawTrack, rebuilt on each call.
     */
    private var remainingWidth = 0f
    private var bitmapWidth = 0
    private var drawX = 0f
    private var remainderBitmap: Bitmap? = null
    private var remainderCanvas: Canvas? = null

    init {
        paint.color = Color.WHITE
        paint.strokeWidth = strokeWidth
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        StringBuilder("onDraw +++++ type: ").append(trackType)
        LogWriter.writeTagged("secondaryTrackView")
        // Turns on anti-aliasing and bitmap filtering for everything drawn on this canvas.
        canvas.drawFilter = drawFilter

        // track types: 2 music, 3 picture, 4 text
        when (trackType) {
            2, 4 -> {
                // The white rounded rectangle is drawn first, then covered by an inset rectangle.
                // For example, a 300×100 px view with edgeWidth 24 and strokeWidth 2 gets the
                // colour in (24,2)–(276,98), leaving a white border and white end strips for the
                // icons.
                trackRect = prepareBackground(canvas)
                trackRect.left += edgeWidth
                trackRect.right -= edgeWidth
                trackRect.top += strokeWidth
                trackRect.bottom -= strokeWidth
                paint.color = backColor
                canvas.drawRect(trackRect, paint)
            }
            3 -> {
                // On a cache miss, or a recycled cached bitmap, the source bitmap is scaled to
                // trackHeight and stored. If that gives null, nothing but the two icons is drawn.
                pictureBitmap = BitmapCacheUtils.getSecondaryPicture(picturePath)
                if (pictureBitmap == null || pictureBitmap!!.isRecycled) {
                    pictureBitmap = BitmapUtils.
                            scaleToHeight(BitmapCacheUtils.getCachedBitmap(picturePath), trackHeight)
                    if (pictureBitmap != null) {
                        BitmapCacheUtils.putSecondaryPicture(picturePath, pictureBitmap!!)
                        drawTrack(canvas)
                    }
                } else {
                    drawTrack(canvas)
                }
            }
            else -> return
        }

        // draw left icon
        canvas.drawBitmap(leftIcon, iconHalfWidth - leftIconHalfWidth,
                height / 2f - leftIconHalfHeight, paint)

        // draw right icon
        canvas.drawBitmap(rightIcon, width - iconHalfWidth - rightIconHalfWidth,
                height / 2f - rightIconHalfHeight, paint)
    }

    /**
     * Tiles the picture from x = edgeWidth. Example: width 300, reservedWidth 48 and a 100 px tile
     * leave 252, so two full tiles go at x 24 and 124. That leaves 52 px for a cropped tile at x
     * 224, ending at 276.
     */
    private fun drawTrack(canvas: Canvas) {
        trackRect = prepareBackground(canvas)
        remainingWidth = (trackRect.right - reservedWidth)
        bitmapWidth = pictureBitmap!!.width
        drawX = edgeWidth
        while (remainingWidth >= bitmapWidth) {
            canvas.drawBitmap(pictureBitmap!!, drawX, strokeWidth, paint)
            drawX += bitmapWidth
            remainingWidth -= bitmapWidth
        }

        if (remainingWidth > 0f) {
            val width = remainingWidth.toInt();
            if (pictureBitmap != null && width > 0) {
                // Copies the left part of the picture into a new bitmap that is exactly the
                // leftover width wide. pictureBitmap then points at this crop until the next
                // onDraw fetches the full picture from the cache again.
                remainderBitmap = Bitmap.createBitmap(width, trackHeight, Bitmap.Config.ARGB_4444)
                remainderCanvas = Canvas(remainderBitmap!!)
                remainderCanvas?.drawBitmap(pictureBitmap!!,0f,0f,paint)
                pictureBitmap = remainderBitmap
            } else {
                pictureBitmap = null
            }
            if (pictureBitmap != null) {
                canvas.drawBitmap(pictureBitmap!!, drawX, strokeWidth, paint)
            }
        }
    }

    /**
     * Ignored unless trackType is already 3. Loading and scaling run in the background through
     * doAsync. postInvalidate, which may be called off the UI thread, then redraws, and onDraw
     * reads the picture back from the cache.
     */
    fun setPicturePath(path: String) {
        if (trackType == 3) {
            picturePath = path
            doAsync {
                var bitmap: Bitmap? = BitmapCacheUtils.getSecondaryPicture(path)
                if (bitmap == null || bitmap!!.isRecycled) {
                    bitmap = BitmapUtils.
                            scaleToHeight(BitmapCacheUtils.getCachedBitmap(path), trackHeight)
                    if (bitmap != null) {
                        BitmapCacheUtils.putSecondaryPicture(path, bitmap!!)
                    }
                }
                postInvalidate()
            }
        }
    }

    /**
     * Types other than 2 and 4 keep the previous colour. No redraw is requested here.
     */
    fun setTrackType(type: Int) {
        trackType = type
        when (trackType) {
            2 -> {
                backColor = ContextCompat.getColor(context, R.color.music_back_color)
            }
            4 -> {
                backColor = ContextCompat.getColor(context, R.color.text_back_color)
            }
        }
    }

    fun setOnSecondaryViewListener(listener: OnSecondaryViewListener?) {
        this.secondaryListener = listener
    }

    fun setOnClickSecondaryTrackListener(listener: TrackClickListener?) {
        this.clickListener = listener
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    /**
     * Fills the whole view with a white rounded rectangle and returns the shared trackRect set to
     * the view bounds. The paint is left white and filled for the caller.
     */
    private fun prepareBackground(canvas: Canvas): RectF {
        trackRect.left = 0f
        trackRect.top = 0f
        trackRect.right = width.toFloat()
        trackRect.bottom = height.toFloat()
        StringBuilder("audioView width: ").append(trackRect.right)
        LogWriter.writeTagged("devAudioCut")
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint)
        return trackRect
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        StringBuilder("SecondaryTrackView action: ").append(event.action)
        LogWriter.writeTagged("devAudioCut")
        if (event.action == MotionEvent.ACTION_DOWN) {
            val x = event.x
            when {
                x in 0.0f..edgeWidth -> {
                    secondaryListener?.onHandleClick(position, 0)
                }
                x in (width - edgeWidth)..width.toFloat() -> {
                    secondaryListener?.onHandleClick(position, 1)
                }
                else -> {
                    clickListener?.onSecondaryTrackPressed(position, trackType)
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * onDetachedFromWindow recycles both icons, so they are decoded again here to let a detached
     * view be attached and drawn again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (leftIcon.isRecycled) {
            leftIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ico_press_left)
        }
        if (rightIcon.isRecycled) {
            rightIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ico_press_right)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        leftIcon.recycle()
        rightIcon.recycle()
        // onDraw and setPicturePath treat a recycled cached picture as a miss and rebuild it.
        pictureBitmap?.recycle()
    }

    /**
     * type is 0 for the left handle and 1 for the right handle, as sent by onTouchEvent.
     */
    interface OnSecondaryViewListener {
        fun onHandleClick(position: Int, type: Int)
    }

    companion object

}
