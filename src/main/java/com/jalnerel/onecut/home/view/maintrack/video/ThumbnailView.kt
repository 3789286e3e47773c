/*
 * Draws one video clip as a horizontal strip of cached thumbnail bitmaps. The strip is trimmed at
 * both ends, can have a diagonal transition cut at either end, and gets a white frame with handles
 * while selected. Callers set trims through the default and live offset methods, set transitions,
 * then call startDraw. onDraw paints only after setOpenDraw(true), and each pass reports its drawn
 * width through the listener. Trim, zoom and transition math works in positions: a constructor
 * index times SEEK_CHECK_DISTANCE, with zoomProportion positions per drawn thumbnail and
 * drawWidthPerPic pixels per position. Offsets are stored multiplied by zoomProportion so they
 * keep their meaning across zoom changes. The helper methods share the frameBitmap, bitmapCanvas
 * and bitmapPaint fields, so each call overwrites the previous result.
 */
package com.jalnerel.onecut.home.view.maintrack.video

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
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.View
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.home.utils.BitmapCacheUtils
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.utils.tumb.helper.thumbs.ThumbsHelper
import com.picas.onecut.R

/**
 * View that draws the thumbnails of a video as a horizontal strip.
 *
 * The first and last thumbnails are cropped to the trim positions, transitions
 * are cut out diagonally, and a selected view gets a white frame with a drag
 * handle on each side.
 */
@SuppressLint("ViewConstructor")
class ThumbnailView(
    context: Context,
    private var zoomProportion: Int,
    private val videoPath: String,
    startPos: Int,
    stopPos: Int,
    private val callback: OnWidthChangeListener
) : View(context) {

    companion object {
        // Positions per thumbnail index
        private const val SEEK_CHECK_DISTANCE = 30
    }

    /**
     * Left and right margin of the strip. Drawing starts at this x, and no new tile starts at or
     * beyond the view width minus this value.
     */
    private val minWidth = DensityUtils.dip2px(context, 24)
    private val thumbnailWidth = DensityUtils.dip2px(context, 50f).toFloat()
    private val thumbnailHeight = DensityUtils.dip2px(context, 50)
    private val intThumbnailWidth = thumbnailWidth.toInt()
    private val attachWidth = DensityUtils.dip2px(context, 1f).toFloat()
    /**
     * How far the rounding mask in roundCorners reaches past one bitmap edge, so the corners on
     * that side fall outside the bitmap and stay square.
     */
    private val offset = DensityUtils.dip2px(context, 14f).toFloat()
    private val radius = DensityUtils.dip2px(context, 5f).toFloat()
    /**
     * Width of each handle tab of the selection frame. It uses the same dp value as minWidth, so
     * the tabs sit in the strip margins.
     */
    private val distance = DensityUtils.dip2px(context, 24f).toFloat()
    /**
     * Corner radius of the handle tabs. The thumbnail corners use radius instead.
     */
    private val boundRadius = DensityUtils.dip2px(context, 10f).toFloat()

    /**
     * Listener invoked after the filmstrip has been drawn.
     */
    interface OnWidthChangeListener {
        /**
         * @param width    Width drawn by this view plus the width already drawn before it.
         * @param position Position passed to [startDraw].
         */
        fun onWidthChanged(width: Float, position: Int)
    }

    // State
    private var selected = false
    /**
     * openDraw gates all painting in onDraw. drawing blocks a nested pass while one is running.
     * bitmapCanvas is replaced by every bitmap helper.
     */
    private var openDraw = false
    private var drawing = false
    private var bitmapCanvas: Canvas? = null

    /**
     * actualDrawWidth sums the widths of plain tiles drawn in the current pass. The pass stops
     * once it reaches drawWidth, which startDraw sets.
     */
    private var actualDrawWidth = 0f
    private var drawWidth = 0f

    /**
     * X of the next tile. drawThumbnails resets it to minWidth at the start of every pass.
     */
    private var drawX = minWidth.toFloat()

    // Paints
    private val bitmapPaint = Paint()
    private val paint = Paint()

    /**
     * For example, startPos 2 gives startBound 60. The live trims below never move outside these
     * two bounds through the offset math.
     */
    private val startBound = startPos * SEEK_CHECK_DISTANCE  //Left edge (non-editable)
    private val stopBound = stopPos * SEEK_CHECK_DISTANCE    //Right edge (non-editable)

    // Position
    private var cacheKey = ""
    /**
     * startPosition moves forward from startBound by whole positions as the front trim grows, and
     * startPositionW keeps the pixel remainder. stopPosition moves back from stopBound in the same
     * way.
     */
    private var startPosition = startBound  //Left trim line position
    private var stopPosition = stopBound  //Right trim line position

    // Actual drawn border
    private var startDrawPosition = 0
    /**
     * totalAlreadyDrawWidth and currentPosition come from startDraw and are passed back unchanged
     * in the listener call.
     */
    private var totalAlreadyDrawWidth = 0f
    private var currentPosition = 0

    /**
     * Live trim offsets, in pixels at the current zoom multiplied by zoomProportion. A positive
     * value crops; any other value is reset to 0.
     */
    private var behindOffset = 0f
    private var frontOffset = 0f

    // Preset offsets of the trim lines
    private var defaultFrontOffset = 0f  //Front offset
    private var defaultBehindOffset = 0f   //Back offset
    // Transition
    private var frontTransitionType = -1  //front transition  -1:no transition
    /**
     * PicNum is how many tiles the front transition bitmap covers. Position is the tile label at
     * which drawThumbnails draws it. Width is the requested cut width in pixels. The behind fields
     * mean the same for the right end.
     */
    private var frontTransitionPicNum = 0
    private var frontTransitionPosition = -1
    private var frontTransitionWidth = 0f
    private var behindTransitionType = -1 //behind transition -1:no transition
    private var behindTransitionPosition = -1
    private var behindTransitionPicNum = 0
    private var behindTransitionWidth = 0f

    // Pre-allocate reusable objects to avoid GC pressure during onDraw.
    private val frontRect = RectF()
    private val behindRect = RectF()
    private val clipPath = Path()

    // Cropped widths of the first and last thumbnail
    private var startPositionW = 0f
    private var stopPositionW = 0f

    // Thumbnail directory of the video
    private var filePath: String? = null

    /**
     * Tiles consumed so far in the current pass. tilePosition is derived from it, so merged or
     * transition tiles must add their extra tiles here.
     */
    private var drawnPicCount = 0

    private val strokeWidth = DensityUtils.dip2px(context, 2f).toFloat()

    private val drawFilter: DrawFilter =
        PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Transition widths are not added to the actual drawn width
    private var transitionDrawn = false

    // Loaded bitmap, temp var
    private var tilePosition = 0
    private var currentTileWidth = 0f
    private var frontTotalWidth = 0f
    private var behindTotalWidth = 0f
    /**
     * Shared output of loadFrameBitmap and input of the crop and round steps. Any helper call can
     * replace it.
     */
    private var frameBitmap: Bitmap? = null
    private val leftHandleBitmap: Bitmap =
        BitmapFactory.decodeResource(context.resources, R.mipmap.ico_press_left)
    /**
     * Half sizes, used to centre each handle bitmap inside its tab.
     */
    private val leftHandleHalfW = leftHandleBitmap.width / 2f
    private val leftHandleHalfH = leftHandleBitmap.height / 2f
    private val rightHandleBitmap: Bitmap =
        BitmapFactory.decodeResource(context.resources, R.mipmap.ico_press_right)
    private val rightHandleHalfW = rightHandleBitmap.width / 2f
    private val rightHandleHalfH = rightHandleBitmap.height / 2f

    /**
     * Outer x edge of the left and right handle tabs in onDraw.
     */
    private var frontRoundedX = 0f
    private var behindRoundedX = 0f

    /**
     * Scratch values reused by updateFrontTransition and updateBehindTransition.
     */
    private var tempPosition = 0
    private var totalWidth = 0f
    private var picOffset = 0f

    // Max draw position
    private var maxDrawX = 0

    // Pre-calc
    private var drawWidthPerPic: Float = thumbnailWidth / zoomProportion


    /**
     * paint is shared by the frame stroke and the tab fills. onDraw switches its style between the
     * two.
     */
    init {
        LogWriter.write("position")
        paint.color = Color.WHITE
        paint.strokeWidth = strokeWidth
    }

    /**
     * Paints the thumbnails first, then the frame on top when selected. Nothing is painted until
     * setOpenDraw(true) has been called.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        LogWriter.write("onDraw77777$currentPosition")
        // drawing is set for the whole pass, so a pass that is already running is never
        // re-entered.
        if (openDraw && !drawing) {
            drawing = true
            canvas.drawFilter = drawFilter
            drawThumbnails(canvas)
            if (selected) {
                // Selection frame with the two handles
                frontRect.left = distance
                frontRect.top = attachWidth
                frontRect.right = canvas.width - distance
                frontRect.bottom = canvas.height - attachWidth
                paint.color = Color.WHITE
                paint.style = Paint.Style.STROKE
                canvas.drawRect(frontRect, paint)
                behindRect.left = frontRect.left
                behindRect.top = frontRect.top
                behindRect.right = frontRect.right
                behindRect.bottom = frontRect.bottom
                paint.style = Paint.Style.FILL
                // The left tab spans x 0 to distance at full height. It is drawn rounded, then its
                // right half is drawn again as a plain rect so only the outer corners stay round.
                frontRoundedX = frontRect.left - distance
                frontRect.right = frontRect.left
                frontRect.left = frontRoundedX
                frontRect.top = frontRect.top - attachWidth
                frontRect.bottom = frontRect.bottom + attachWidth
                canvas.drawRoundRect(frontRect, boundRadius, boundRadius, paint) //Draw the rounded rectangle at the edge
                frontRect.left = frontRect.left + (distance / 2)
                canvas.drawRect(frontRect, paint)
                // Mirror of the left tab. It spans from the frame's right edge to distance beyond
                // it, with the inner half squared off again.
                behindRoundedX = behindRect.right + distance
                behindRect.left = behindRect.right
                behindRect.right = behindRoundedX
                behindRect.top = behindRect.top - attachWidth
                behindRect.bottom = behindRect.bottom + attachWidth
                canvas.drawRoundRect(behindRect, boundRadius, boundRadius, paint)
                behindRect.right = behindRect.right - (distance / 2)
                canvas.drawRect(behindRect, paint)
                // Handles are centred in their tabs. For example, the left handle's centre x is
                // distance / 2.
                canvas.drawBitmap(
                    leftHandleBitmap,
                    frontRoundedX + distance / 2 - leftHandleHalfW,
                    canvas.height / 2f - leftHandleHalfH,
                    paint
                )
                canvas.drawBitmap(
                    rightHandleBitmap,
                    behindRoundedX - distance / 2 - rightHandleHalfW,
                    canvas.height / 2f - rightHandleHalfH,
                    paint
                )
            }
            drawing = false
        }
    }


    /**
     * Walks tiles from startDrawPosition to the right, one zoomProportion step per tile. Each tile
     * is cropped, merged or rounded at the trim edges, and transition tiles replace runs of plain
     * tiles. The pass ends when it reaches the right margin, the drawWidth budget or stopPosition,
     * and always ends by calling the listener.
     */
    private fun drawThumbnails(canvas: Canvas) {
        actualDrawWidth = 0f
        drawnPicCount = 0
        transitionDrawn = false

        // Recomputed each pass because the view width can change between passes.
        maxDrawX = width - minWidth
        drawX = minWidth.toFloat()

        // Skip the width of the thumbnails before the draw start, the first one only has its cropped width
        val startDraw = startDrawPosition - zoomProportion
        // Advances drawX past the positions before the first drawn tile. Only positions from
        // startPosition on count, and startPosition itself counts only its uncropped part. For
        // example, with zoom 10, drawWidthPerPic 15, startPosition 3, startPositionW 30 and
        // startDraw 20: drawX grows by 12 + 16 * 15 = 252.
        for (i in startBound..<startDraw) {
            if (i >= startPosition) {
                drawX += if (i > startPosition) {
                    drawWidthPerPic
                } else {
                    (thumbnailWidth - startPositionW) / zoomProportion
                }
            }
        }
        LogWriter.write("you777$currentPosition")
        while (drawX < maxDrawX) {
            // Number of positions drawn by the current image, this needs to be considered with the zoom ratio
            tilePosition = startDrawPosition + (drawnPicCount * zoomProportion)
            LogWriter.write("you777$currentPosition")

            // The front transition replaces frontTransitionPicNum plain tiles with one bitmap of
            // frontTotalWidth. tilePosition then jumps to the last tile it covers, so the stop
            // check below sees the true end.
            if (tilePosition == frontTransitionPosition && frontTransitionPicNum > 0 && frontTransitionType != -1) {
                LogWriter.write("youTransition$currentPosition")
                frameBitmap = createTransitionBitmap(
                    tilePosition,
                    frontTransitionPicNum,
                    frontTotalWidth,
                    true
                )
                transitionDrawn = true
                currentTileWidth = frontTotalWidth
                drawnPicCount += frontTransitionPicNum
                LogWriter.write("youTransition$currentPosition")

                tilePosition += (frontTransitionPicNum - 1) * zoomProportion // Subtract one because one position has been counted
                // Round the right corners when the transition reaches the end
                if (!selected && tilePosition >= stopPosition && behindTransitionType == -1)
                    // The right corners are rounded only when the transition already reaches the
                    // end, nothing is selected and no behind transition follows.
                    frameBitmap = roundCorners(frameBitmap, 1)
            } else if (tilePosition == behindTransitionPosition && behindTransitionPicNum > 0 && behindTransitionType != -1) {
                LogWriter.write("youTransition$currentPosition")
                // The behind transition replaces behindTransitionPicNum tiles in the same way. Its
                // left corners are rounded only if it begins at the first tile and there is no
                // front transition.
                frameBitmap = createTransitionBitmap(
                    tilePosition,
                    behindTransitionPicNum,
                    behindTotalWidth,
                    false
                )
                if (!selected && tilePosition <= startPosition + zoomProportion && frontTransitionType == -1)
                    frameBitmap = roundCorners(frameBitmap, 0) // Round the left corners when there is no front transition
                transitionDrawn = true
                currentTileWidth = behindTotalWidth
                drawnPicCount += behindTransitionPicNum
                tilePosition += (behindTransitionPicNum - 1) * zoomProportion
            } else {
                // Draw thumbnail
                LogWriter.write("you777$currentPosition")

                // A plain tile starts at the full thumbnail width. Each branch below then trims it
                // for startPosition or stopPosition.
                loadFrameBitmap(tilePosition)
                currentTileWidth = thumbnailWidth
                // First tile that is not also the last. It loses startPosition % zoom whole
                // positions plus the scaled pixel remainder. For example, with zoom 10,
                // drawWidthPerPic 15, startPosition 3 and startPositionW 30: width = 150 - 45 - 3
                // = 102, with 48 px cut from the left.
                if (tilePosition - zoomProportion <= startPosition && stopPosition - tilePosition > 0) {
                    val startW = startPosition % zoomProportion
                    currentTileWidth -= (drawWidthPerPic * startW) + (startPositionW / zoomProportion)
                    LogWriter.write("you777$currentPosition")
                    if (currentTileWidth < thumbnailWidth) {
                        frameBitmap =
                            cropBitmap(frameBitmap, currentTileWidth, thumbnailWidth - currentTileWidth, true)
                    }

                    if (!selected) {
                        LogWriter.write("you777$currentPosition")
                        // A tile narrower than radius cannot be masked with rounded corners. So
                        // the next frame is appended to make it one thumbnail wider, and the extra
                        // tile is counted.
                        if (currentTileWidth >= radius)
                            frameBitmap = roundCorners(frameBitmap, 0) // Round the left corners only
                        else {
                            // Too narrow for the corners, append the next thumbnail
                            currentTileWidth += thumbnailWidth
                            frameBitmap = roundCorners(
                                createTransitionBitmapFromCrop(
                                    frameBitmap,
                                    tilePosition + zoomProportion,
                                    currentTileWidth,
                                    true
                                ), 0
                            )
                            drawnPicCount++
                        }
                    }

                } else if (tilePosition - zoomProportion > startPosition && tilePosition >= stopPosition) {
                    // Last tile that is not the first. It keeps only the positions up to
                    // stopPosition. For example, with zoom 10, stopPosition 57 and tile 60: 3 *
                    // drawWidthPerPic + stopPositionW / 10 is cut from the right.
                    currentTileWidth -= if (tilePosition == stopPosition)
                        stopPositionW / zoomProportion
                    else {
                        (zoomProportion - stopPosition % zoomProportion) * drawWidthPerPic + stopPositionW / zoomProportion
                    }
                    LogWriter.write("you777$currentPosition")
                    if (currentTileWidth < thumbnailWidth)
                        frameBitmap = cropBitmap(frameBitmap, currentTileWidth, 0f, false)

                    if (!selected) {
                        LogWriter.write("you777$currentPosition")
                        frameBitmap = roundCorners(frameBitmap, 1) // Round the right corners only
                    }
                } else if (tilePosition - zoomProportion <= startPosition && tilePosition >= stopPosition) {
                    // The only tile is both first and last. Both trims are subtracted, and the
                    // crop skips only the front part on the left.
                    val startW = startPosition % zoomProportion
                    currentTileWidth -= (drawWidthPerPic * startW) + (startPositionW / zoomProportion) + if (tilePosition == stopPosition)
                        (stopPositionW / zoomProportion)
                    else {
                        (zoomProportion - stopPosition % zoomProportion) * drawWidthPerPic + stopPositionW / zoomProportion
                    }
                    LogWriter.write("you777$currentPosition")
                    if (currentTileWidth < thumbnailWidth) {
                        frameBitmap = cropBitmap(
                            frameBitmap,
                            currentTileWidth,
                            (drawWidthPerPic * (startPosition % zoomProportion)) + (startPositionW / zoomProportion),
                            true
                        )
                    }

                    if (!selected) {
                        LogWriter.write("you777$currentPosition")
                        frameBitmap = roundCorners(frameBitmap, 2) // Round all corners
                    }
                } else {
                    // Thumbnail just before the last one
                    if (!selected && tilePosition > startPosition && tilePosition + zoomProportion >= stopPosition) {
                        // Plain middle tiles are drawn at full width. The tile just before the
                        // last is checked when the frame is not selected: if the last tile would
                        // be narrower than radius, that sliver is cropped from the next frame and
                        // merged onto this one with right corners rounded. tilePosition is
                        // advanced so the loop ends there.
                        currentTileWidth -= if (tilePosition + zoomProportion == stopPosition)
                            stopPositionW / zoomProportion
                        else {
                            (zoomProportion - stopPosition % zoomProportion) * drawWidthPerPic + stopPositionW / zoomProportion
                        }
                        LogWriter.write("you777$currentPosition")
                        if (currentTileWidth < radius) {
                            loadFrameBitmap(tilePosition + zoomProportion)
                            frameBitmap = cropBitmap(frameBitmap, currentTileWidth, 0f, false)
                            currentTileWidth += thumbnailWidth
                            frameBitmap = roundCorners(
                                createTransitionBitmapFromCrop(
                                    frameBitmap,
                                    tilePosition,
                                    currentTileWidth,
                                    false
                                ), 1
                            )
                            drawnPicCount++
                            tilePosition += zoomProportion
                        } else {
                            // The last tile is wide enough to round on its own, so this tile keeps
                            // its full width and the next iteration handles the last one.
                            currentTileWidth = thumbnailWidth
                        }
                    }
                }
                drawnPicCount++
            }

            LogWriter.write("you777$currentPosition")

            val bitmap = frameBitmap
            // A missing or recycled bitmap is skipped but still advances drawX, so later tiles
            // keep their positions.
            if (bitmap != null && !bitmap.isRecycled) {
                canvas.drawBitmap(bitmap, drawX, 0f, null)
                // Transition bitmaps overlap tiles already counted elsewhere, so their width does
                // not count towards the drawWidth budget.
                if (!transitionDrawn) {
                    actualDrawWidth += currentTileWidth
                } else {
                    transitionDrawn = false
                }
                if (actualDrawWidth >= drawWidth) {
                    LogWriter.write("you777$currentPosition")
                    break
                }
            } else {
                LogWriter.write("you777$currentPosition")
            }
            drawX += currentTileWidth
            // A zero or negative width, or reaching stopPosition, ends the strip. Without this
            // check the loop would run on until the right margin.
            if (currentTileWidth <= 0 || stopPosition <= tilePosition) {
                LogWriter.write("you77777$currentPosition")
                break
            }
        }
        LogWriter.write("you777$currentPosition")
        // The listener receives the running total, including width drawn before this view, so
        // callers can chain views.
        callback.onWidthChanged(actualDrawWidth + totalAlreadyDrawWidth, currentPosition)
    }

    /**
     * Returns a copy with rounded corners masked in. Type 0 rounds the left corners, 1 the right
     * ones, and any other value all four. A null or recycled input gives null. An input narrower
     * than radius is returned unchanged.
     */
    private fun roundCorners(bitmap: Bitmap?, type: Int): Bitmap? {
        if (bitmap == null || bitmap.isRecycled)
            return null
        LogWriter.write("you777$currentPosition")
        if (bitmap.width < radius)
            return bitmap
        // ARGB_4444 keeps an alpha channel, which the SRC_IN mask needs.
        val output = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_4444
        )

        bitmapCanvas = Canvas(output)
        bitmapPaint.xfermode = null
        bitmapPaint.style = Paint.Style.FILL
        when (type) {
            // The mask extends offset past the right edge, so only the left corners lie inside the
            // bitmap.
            0 -> {//Left corner
                bitmapCanvas?.drawRoundRect(
                    0f,
                    0f,
                    (bitmap.width + offset),
                    bitmap.height.toFloat(),
                    radius,
                    radius,
                    bitmapPaint
                )
            }
            1 -> {//Right corner
                bitmapCanvas?.drawRoundRect(
                    (-offset),
                    0f,
                    bitmap.width.toFloat(),
                    bitmap.height.toFloat(),
                    radius,
                    radius,
                    bitmapPaint
                )
            }
            else -> {
                bitmapCanvas?.drawRoundRect(
                    0f,
                    0f,
                    bitmap.width.toFloat(),
                    bitmap.height.toFloat(),
                    radius,
                    radius,
                    bitmapPaint
                )
            }
        }

        // SRC_IN keeps source pixels only where the rounded mask is opaque. The xfermode stays set
        // until the next helper resets it.
        bitmapPaint.xfermode = (PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
        bitmapCanvas?.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
        return output
    }

    /**
     * Copies cropWidth pixels into a new bitmap of thumbnail height. With crop4Front the source is
     * shifted left by frontWidth, so its left part is dropped; otherwise its right part is
     * dropped. Widths below 1 pixel become 1.
     */
    private fun cropBitmap(
        bitmap: Bitmap?,
        cropWidth: Float,
        frontWidth: Float,
        crop4Front: Boolean
    ): Bitmap? {
        if (bitmap == null || bitmap.isRecycled)
            return null

        LogWriter.write("you5555$currentPosition")
        val outPutWidth = Bitmap.createBitmap(
            if (cropWidth.toInt() <= 0) 1 else cropWidth.toInt(),
            thumbnailHeight,
            Bitmap.Config.ARGB_4444
        )

        bitmapCanvas = Canvas(outPutWidth)
        if (crop4Front) {
            bitmapCanvas?.drawBitmap(bitmap, -frontWidth, 0f, null)
        } else {
            bitmapCanvas?.drawBitmap(bitmap, 0f, 0f, null)
        }
        return outPutWidth
    }

    /**
     * Joins a cropped bitmap with the frame at position picNum into one bitmap that is cropW wide.
     * With transLeft the frame goes right of the crop; otherwise the crop goes at thumbnailWidth
     * with the frame at 0. It overwrites frameBitmap as a side effect.
     */
    private fun createTransitionBitmapFromCrop(
        bitmap: Bitmap?,
        picNum: Int,
        cropW: Float,
        transLeft: Boolean
    ): Bitmap? {
        if (bitmap == null || bitmap.isRecycled)
            return null
        val outPutWidth = Bitmap.createBitmap(
            if (cropW.toInt() <= 0) 1 else cropW.toInt(),
            thumbnailHeight,
            Bitmap.Config.ARGB_4444
        )

        bitmapCanvas = Canvas(outPutWidth)
        if (transLeft) { // Append the frame on the right
            bitmapCanvas?.drawBitmap(bitmap, 0f, 0f, null)

            loadFrameBitmap(picNum)
            frameBitmap?.let { bitmapCanvas?.drawBitmap(it, bitmap.width.toFloat(), 0f, null) }
        } else {
            bitmapCanvas?.drawBitmap(bitmap, thumbnailWidth, 0f, null)
            loadFrameBitmap(picNum)
            frameBitmap?.let { bitmapCanvas?.drawBitmap(it, 0f, 0f, null) }
        }
        return outPutWidth
    }

    /**
     * Puts the thumbnail for a position into frameBitmap. Positions past stopBound are clamped,
     * then rounded up to a thumbnail index. It tries the cached bitmap, then a cached file path,
     * then index 1, then a cached default frame, and finally a preview frame from FFmpeg.
     */
    private fun loadFrameBitmap(position: Int) {
        if (filePath == null) {
            filePath = ThumbsHelper.urlToDir[videoPath]
        }
        val limitPos = if (position > stopBound) stopBound else position
        // Ceiling division. For example, position 45 maps to index 2, and position 60 maps to
        // index 2 as well.
        cacheKey = if (limitPos % SEEK_CHECK_DISTANCE == 0) {
            "$filePath${limitPos / SEEK_CHECK_DISTANCE}"
        } else {
            "$filePath${limitPos / SEEK_CHECK_DISTANCE + 1}"
        }
        LogWriter.write("you777$currentPosition")

        // A cached bitmap is used only if it is not recycled. Otherwise the file path stored under
        // the same key is decoded and cached.
        frameBitmap = BitmapCacheUtils.getBitmap(cacheKey)

        if (frameBitmap != null && !frameBitmap!!.isRecycled) {
            return
        }
        LogWriter.write("you777$currentPosition")
        val changePath = BitmapCacheUtils.getString(cacheKey)
        if (changePath != null && changePath.isNotEmpty()) {
            frameBitmap = BitmapFactory.decodeFile(changePath)

            if (frameBitmap != null)
                BitmapCacheUtils.putBitmap(cacheKey, frameBitmap!!)
            return
        }
        // Fall back to the first thumbnail, then to the default frame of the video
        cacheKey = "${filePath}1"
        // Fallback to index 1. Here a decoded file is returned without being put into the bitmap
        // cache.
        frameBitmap = BitmapCacheUtils.getBitmap(cacheKey)
        if (frameBitmap == null) {
            val defaultPath = BitmapCacheUtils.getString(cacheKey)
            if (defaultPath != null && defaultPath.isNotEmpty()) {
                frameBitmap = BitmapFactory.decodeFile(defaultPath)
                return
            }
            LogWriter.write("getVideoPreviewFrame$currentPosition")
            // The extracted preview frame is cached under a key derived from videoPath, so
            // extraction runs only until a frame has been stored.
            frameBitmap =
                BitmapCacheUtils.getBitmap("${videoPath}_default_frame")
            if (frameBitmap == null) {
                frameBitmap = FFmpeg.getUtils2()
                    .getVideoPreviewFrame(videoPath, intThumbnailWidth, thumbnailHeight)
                if (frameBitmap != null)
                    BitmapCacheUtils
                        .putBitmap("${videoPath}_default_frame", frameBitmap!!)
            }
        }
    }

    /**
     * Only the latest transition bitmap stays valid, because createTransitionBitmap recycles the
     * previous one before making a new one.
     */
    private var transitionBitmap: Bitmap? = null
    /**
     * Lays picNum frames, starting at position, side by side into a bitmap that is front_w wide.
     * It then erases a triangle: top-left for the front transition, bottom-right for the behind
     * one.
     */
    private fun createTransitionBitmap(
        position: Int,
        picNum: Int,
        front_w: Float,
        left: Boolean
    ): Bitmap? {
        LogWriter.write("you0000$currentPosition")
        val bitmapWidth = front_w.toInt().let {
            if (it > 0) it else 1
        }
        // The front and behind transitions share this field. Drawing the second one in a pass
        // recycles the first.
        transitionBitmap?.recycle()
        transitionBitmap =
            Bitmap.createBitmap(
                bitmapWidth,
                thumbnailHeight,
                Bitmap.Config.ARGB_4444
            )

        bitmapCanvas = Canvas(transitionBitmap!!)
        bitmapPaint.xfermode = null
        //Crop offset for the first picture
        picOffset = if (left) {
            // For the front transition the frames are aligned to the bitmap's right edge, so the
            // first frame is cut on the left. For example, with thumbnailWidth 150 and width 250:
            // 250 % 150 = 100, the offset is -50, and frames land at -50 and 100.
            if (transitionBitmap!!.width % intThumbnailWidth == 0) {
                if (position > startPosition && position - zoomProportion < startPosition) {
                    ((position - startPosition) - zoomProportion) * drawWidthPerPic
                } else {
                    0f
                }
            } else {
                -(thumbnailWidth - transitionBitmap!!.width % intThumbnailWidth)
            }
        } else {
            0f
        }
        // Each frame is one tile further on, zoomProportion positions apart.
        for (i in 0..<picNum) {
            loadFrameBitmap(position + zoomProportion * i)
            frameBitmap?.let {
                bitmapCanvas?.drawBitmap(
                    it,
                    (i * thumbnailWidth) + picOffset,
                    0f,
                    bitmapPaint
                )
            }
        }

        // Cut out the transition triangle
        clipPath.reset()
        // The front triangle has corners (0,0), (frontTransitionWidth,0) and (0,height). The
        // behind triangle is its mirror at the right edge, using behindTransitionWidth.
        if (left) {
            clipPath.moveTo(0f, 0f)
            clipPath.lineTo(frontTransitionWidth, 0f)
            clipPath.lineTo(0f, transitionBitmap!!.height.toFloat())
        } else {
            clipPath.moveTo(front_w, 0f)
            clipPath.lineTo(front_w - behindTransitionWidth, transitionBitmap!!.height.toFloat())
            clipPath.lineTo(front_w, transitionBitmap!!.height.toFloat())
        }
        clipPath.close()
        bitmapPaint.style = Paint.Style.FILL
        // DST_OUT clears the bitmap wherever the path is painted, which leaves the triangle
        // transparent.
        bitmapPaint.xfermode = (PorterDuffXfermode(PorterDuff.Mode.DST_OUT))
        bitmapCanvas?.drawPath(clipPath, bitmapPaint)
        return transitionBitmap
    }

    /**
     * Sets the live front crop in current-zoom pixels. With autoBoostCrop the offset is added to
     * the current crop; otherwise it replaces it. A positive total moves startPosition and
     * startPositionW. Any other total resets to the default trim, and a non-zero amount is handed
     * to the behind offset.
     */
    fun applyFrontOffset(offset: Float, autoBoostCrop: Boolean = true) {
        val newOffsetW: Float
        var tempOffset = offset

        if (autoBoostCrop) {
            newOffsetW = frontOffset + tempOffset * zoomProportion
            frontOffset = newOffsetW
        } else {
            newOffsetW = tempOffset * zoomProportion
            frontOffset = newOffsetW
        }

        LogWriter.write("you444444$currentPosition")
        // For example, with thumbnailWidth 150, zoom 10 and offset 20 from 0: frontOffset 200,
        // startPosition = startBound + 1, startPositionW 50.
        if (frontOffset > 0) { // Crop
            val totalOffset = defaultFrontOffset + frontOffset
            val position = (totalOffset / thumbnailWidth).toInt()
            startPosition = startBound + position
            startPositionW = totalOffset - position * thumbnailWidth
        } else {
            val totalOffset = defaultFrontOffset
            val position = (totalOffset / thumbnailWidth).toInt()
            startPosition = startBound + position
            startPositionW = totalOffset - position * thumbnailWidth

            // A negative front offset is passed on to the behind offset
            if (autoBoostCrop && newOffsetW != 0f) {
                // The non-positive amount goes to applyBehindOffset, which hands it back only
                // while frontOffset is positive. frontOffset still holds this non-positive value
                // during that call, so the exchange stops there.
                val behindOffset = newOffsetW
                tempOffset = behindOffset / zoomProportion
                applyBehindOffset(tempOffset, true)
            }

            frontOffset = 0f
        }
        // Forced, because startPosition moved even if the width is unchanged. This recomputes how
        // many tiles the transition covers.
        if (frontTransitionWidth > 0) {
            updateFrontTransition(frontTransitionWidth, false, true)
        }
    }

    /**
     * Bringing the view to the front keeps its frame and handles above neighbouring views.
     */
    fun setSelect(isSelect: Boolean) {
        selected = isSelect
        if (selected) {
            this.bringToFront()
        }
        invalidate()
    }

    /**
     * Result is in constructor index units: pixels divided by thumbnailWidth give positions, and
     * positions divided by SEEK_CHECK_DISTANCE give an index.
     */
    fun getVideoStartTime(): Float {
        return ((defaultFrontOffset + frontOffset) / (thumbnailWidth * SEEK_CHECK_DISTANCE))
    }

    /**
     * Does not invalidate. A later startDraw or setter triggers the redraw.
     */
    fun setOpenDraw(draw: Boolean) {
        if (openDraw != draw) {
            openDraw = draw
        }
    }

    /**
     * Recomputes the cut only when the type or width changed. refresh false lets callers batch
     * several changes before one invalidate.
     */
    fun applyFrontTransition(type: Int, width: Float, refresh: Boolean = true) {
        if ((frontTransitionType != type) || width != frontTransitionWidth) {
            updateFrontTransition(width, false)
            if (frontTransitionType != type) {
                frontTransitionType = type
            }
            if (refresh) {
                invalidate()
            }
        }
    }

    fun setFrontTransitionType(type: Int) {
        if (frontTransitionType == type) {
            return
        }
        frontTransitionType = type
        invalidate()
    }

    /**
     * Transition widths are in pixels at the current zoom, so they scale by old / new. For
     * example, going from zoom 10 to 5 doubles a 60 px cut to 120 px. zoomProportion must not be
     * 0, since the Int % operations would throw.
     */
    fun setZoomProportion(proportion: Int) {
        val ratio = zoomProportion.toFloat() / proportion
        zoomProportion = proportion
        drawWidthPerPic = thumbnailWidth / zoomProportion
        // Scale the transition widths to the new zoom
        if (behindTransitionWidth > 0) {
            val behindFrameIndex = behindTransitionWidth * ratio
            updateBehindTransition(behindFrameIndex, false)
        }
        if (frontTransitionWidth > 0) {
            val frontFrameIndex = frontTransitionWidth * ratio
            updateFrontTransition(frontFrameIndex, false)
        }
        invalidate()
    }

    /**
     * Prepares a pass from a scroll distance and a width budget, then invalidates. If the first
     * tile already lies past stopPosition, it reports the running total at once and draws nothing.
     */
    fun startDraw(distance: Float, drawWidth: Float, position: Int, totalAlreadyDrawWidth: Float) {
        LogWriter.write("you7777$currentPosition")
        this.drawWidth = drawWidth
        currentPosition = position
        this.totalAlreadyDrawWidth = totalAlreadyDrawWidth
        // Converts the pixel distance into positions, then moves up to the next tile label. For
        // example, with zoom 10 and thumbnailWidth 150: distance 75 gives 5, plus startPosition 3
        // gives 8, aligned to 10. A value of exactly 10 would become 20.
        startDrawPosition = (distance * zoomProportion / thumbnailWidth).toInt() + startPosition
        // Align to the next thumbnail position
        startDrawPosition += zoomProportion - startDrawPosition % zoomProportion
        LogWriter.write("you77777$currentPosition")
        if (startDrawPosition - zoomProportion > stopPosition) {
            callback.onWidthChanged(this.totalAlreadyDrawWidth, currentPosition)
            return
        }
        invalidate()
    }

    /**
     * Behind counterpart of applyFrontOffset. It moves stopPosition back from stopBound and keeps
     * the remainder in stopPositionW.
     */
    fun applyBehindOffset(offset: Float, autoBoostCrop: Boolean = true) {
        val newOffsetW: Float
        var tempOffset = offset

        if (autoBoostCrop) {
            newOffsetW = behindOffset + tempOffset * zoomProportion
            behindOffset = newOffsetW
        } else {
            newOffsetW = tempOffset * zoomProportion
            behindOffset = newOffsetW
        }

        LogWriter.write("you44444444$currentPosition")
        if (behindOffset > 0) {
            // The total is rounded to whole pixels, so stopPositionW is an integral value before
            // the division.
            val totalOffset = Math.round(defaultBehindOffset + behindOffset)
            val position = (totalOffset / thumbnailWidth).toInt()
            stopPosition = stopBound - position
            stopPositionW = totalOffset - position * thumbnailWidth
            LogWriter.write("you44444444$currentPosition")
        } else {
            val totalOffset = defaultBehindOffset
            val position = (totalOffset / thumbnailWidth).toInt()
            stopPosition = stopBound - position
            stopPositionW = totalOffset - position * thumbnailWidth
            // A negative behind offset is passed on to the front offset while it is cropped
            if (autoBoostCrop && newOffsetW != 0f && frontOffset > 0f) {
                // A negative behind amount shrinks the front crop, but only while that crop is
                // positive.
                val frontOffset = newOffsetW
                tempOffset = frontOffset / zoomProportion
                applyFrontOffset(tempOffset, true)
            }
            behindOffset = 0f
        }
        if (behindTransitionWidth > 0) {
            updateBehindTransition(behindTransitionWidth, false, true)
        }
    }

    /**
     * Integer division, so a start partway into an index reports the lower index.
     */
    fun getStartPosition(): Int {
        return startPosition / SEEK_CHECK_DISTANCE
    }

    fun getStopPosition(): Int {
        return stopPosition / SEEK_CHECK_DISTANCE
    }

    fun applyBehindTransition(type: Int, width: Float, refresh: Boolean = true) {
        if ((behindTransitionType != type) || width != behindTransitionWidth) {
            updateBehindTransition(width, false)
            if (behindTransitionType != type) {
                behindTransitionType = type
            }
            if (refresh) {
                invalidate()
            }
        }
    }

    /**
     * Changes only the type. The tile count and width stay as last computed.
     */
    fun setBehindTransitionType(type: Int) {
        if (behindTransitionType == type) {
            return
        }
        behindTransitionType = type
        invalidate()
    }

    /**
     * Counts the tiles the front cut needs, starting at the tile that contains startPosition.
     * Positions inside the trim count drawWidthPerPic each, the startPosition itself counts its
     * uncropped part, and positions outside count nothing. Counting stops once the sum reaches the
     * requested width; if it reaches stopPosition first, the width is clamped to the sum.
     */
    private fun updateFrontTransition(width: Float, refresh: Boolean = true, force: Boolean = false) {
        if (frontTransitionWidth != width || force) {
            frontTransitionWidth = width
            frontTransitionPicNum = 0
            if (width > 0) {
                totalWidth = 0f
                tempPosition =
                    startPosition - startPosition % zoomProportion  //On frame closest to startPosition
                // This is always the next multiple above startPosition, matching drawThumbnails,
                // where a tile is first when tilePosition - zoom <= startPosition. For example,
                // with zoom 10, startPosition 3, startPositionW 30 and width 100: 12 + 6 * 15 =
                // 102, one tile, label 10.
                frontTransitionPosition = startPosition + (zoomProportion - startPosition % zoomProportion)
                while (tempPosition <= stopPosition) {
                    for (i in 0..<zoomProportion) {
                        if (startPosition + 1 > tempPosition + i || stopPosition <= tempPosition + i) {
                            if (tempPosition + i == startPosition && tempPosition + i < stopPosition) {
                                totalWidth += drawWidthPerPic - startPositionW / zoomProportion
                            } else if (tempPosition + i == startPosition && tempPosition + i == stopPosition) {
                                totalWidth += drawWidthPerPic - (startPositionW + stopPositionW) / zoomProportion
                            }
                        } else {
                            totalWidth += drawWidthPerPic
                        }
                    }
                    LogWriter.write("youTransition$currentPosition")
                    frontTransitionPicNum++
                    if (totalWidth >= frontTransitionWidth) {
                        frontTotalWidth = totalWidth
                        break
                    }

                    tempPosition += zoomProportion
                    // Transition reaches the end, limit its width
                    if (tempPosition >= stopPosition) {
                        // Reached without enough width, so the transition is limited to what fits
                        // inside the trim.
                        frontTotalWidth = totalWidth
                        frontTransitionWidth = totalWidth
                    }
                }
            }
            LogWriter.write("you0000$currentPosition")
            if (refresh)
                invalidate()
        }
    }

    /**
     * Counts backwards from the tile label above stopPosition. Each tile covers tempPosition down
     * to tempPosition - zoom + 1, and the stopPosition itself counts its uncropped part. For
     * example, with zoom 10, stopPosition 57, stopPositionW 20 and width 50: 13 + 6 * 15 = 103,
     * one tile at label 60.
     */
    private fun updateBehindTransition(width: Float, refresh: Boolean = true, force: Boolean = false) {
        if (behindTransitionWidth != width || force) {
            behindTransitionWidth = width
            behindTransitionPicNum = 0
            if (width > 0) {
                totalWidth = 0f
                tempPosition =
                    stopPosition + (zoomProportion - stopPosition % zoomProportion) //On frame closest to stopPosition
                // The count stops at the requested width or on reaching startPosition. The tile
                // reached last becomes the label where drawing of the transition begins.
                while (tempPosition >= startPosition) {
                    for (i in 0..<zoomProportion) {
                        if (startPosition + 1 > tempPosition - i || stopPosition <= tempPosition - i) {
                            if (tempPosition - i == stopPosition && tempPosition - i > startPosition)
                                totalWidth += drawWidthPerPic - stopPositionW / zoomProportion
                            else if (tempPosition - i == stopPosition && tempPosition - i == startPosition)
                                totalWidth +=
                                    drawWidthPerPic - (stopPositionW + startPositionW) / zoomProportion
                        } else {
                            totalWidth += drawWidthPerPic
                        }
                    }

                    LogWriter.write("you++++")
                    behindTransitionPicNum++
                    if (totalWidth >= behindTransitionWidth || tempPosition <= startPosition) {
                        // If the start is reached first, the width is clamped to the counted sum.
                        behindTotalWidth = totalWidth
                        behindTransitionPosition = tempPosition
                        // Transition reaches the start, limit its width
                        if (behindTransitionPosition <= startPosition) {
                            behindTransitionWidth = totalWidth
                        }
                        break
                    }

                    tempPosition -= zoomProportion
                }
            }
            LogWriter.write("you000000$currentPosition")
            if (refresh)
                invalidate()
        }
    }

    /**
     * Divides by zoomProportion, which converts the stored value back to pixels at the current
     * zoom.
     */
    fun getFrontOffset(): Float {
        return frontOffset / zoomProportion
    }

    fun getBehindOffset(): Float {
        return behindOffset / zoomProportion
    }

    /**
     * Sets the preset front trim in current-zoom pixels and moves startPosition to it. Unlike
     * applyFrontOffset, it leaves frontOffset and the transitions as they are.
     */
    fun setDefaultFrontOffset(defaultFrontOffset: Float) {
        this.defaultFrontOffset = defaultFrontOffset * zoomProportion
        val position = this.defaultFrontOffset / thumbnailWidth
        startPosition = startBound + position.toInt()
        startPositionW = this.defaultFrontOffset - position.toInt() * thumbnailWidth
        LogWriter.write("you01010111")
    }

    fun getDefaultFrontOffset(): Float {
        return defaultFrontOffset / zoomProportion
    }

    /**
     * Sets the preset back trim and moves stopPosition back from stopBound. It does not update the
     * behind transition.
     */
    fun setDefaultBehindOffset(defaultBehindOffset: Float) {
        this.defaultBehindOffset = defaultBehindOffset * zoomProportion
        LogWriter.write("you010101")
        val position = this.defaultBehindOffset / thumbnailWidth
        stopPosition = stopBound - position.toInt()
        stopPositionW = this.defaultBehindOffset - position.toInt() * thumbnailWidth
        LogWriter.write("you010101")
    }

    /**
     * Converts the stored preset back to pixels at the current zoom.
     */
    fun getDefaultBehindOffset(): Float {
        return defaultBehindOffset / zoomProportion
    }


}
