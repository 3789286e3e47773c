/*
 * Loads image files as bitmaps no larger than a given box and rescales bitmaps to set sizes.
 * loadScaledBitmap reads the image bounds first, then decodes either at full size or subsampled,
 * and shrinks further with a matrix if needed. Paths containing ".gif" are flattened onto an
 * ARGB_4444 canvas, and every result passes through recompressBitmap. Any exception while loading
 * is printed and yields null.
 */
package com.jalnerel.onecut.home.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.OneCut
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

object BitmapUtils {

    /**
     * Evaluated on first use of the object, so OneCut.instance must already be set at that point.
     */
    val defaultSize = DensityUtils.dp2px(OneCut.instance, 50)

    /**
     * Re-encodes the bitmap as PNG, recycles the source and decodes the result again.
     */
    private fun recompressBitmap(bitmap: Bitmap): Bitmap? {
        // The caller's bitmap is recycled here and must not be used afterwards. PNG is lossless,
        // so the quality argument has no effect. Decoding with no options does not carry an
        // ARGB_4444 config over to the result.
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 10, byteArrayOutputStream)
            bitmap.recycle()
            val inputStream = ByteArrayInputStream(byteArrayOutputStream.toByteArray())
            return BitmapFactory.decodeStream(inputStream, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun loadScaledBitmap(srcPath: String, maxWidth: Int, maxHeight: Int): Bitmap? {
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(srcPath, options)
            if (options.outWidth <= maxWidth && options.outHeight <= maxHeight) {
                // contains matches ".gif" anywhere in the path, not only as the extension.
                val originBitmap = if (srcPath.contains(".gif")) {
                    val newBitmap: Bitmap = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_4444)
                    val canvas = Canvas(newBitmap)
                    val bitmap = BitmapFactory.decodeFile(srcPath)
                    canvas.drawBitmap(bitmap, 0f, 0f, null)
                    newBitmap
                } else {
                    BitmapFactory.decodeFile(srcPath)

                }
                return recompressBitmap(originBitmap)
            } else {
                options.inJustDecodeBounds = false
                options.inPreferredConfig = Bitmap.Config.ARGB_4444
                // The subsample factor comes from the longer side: 3000x2000 with a 1000x1000 box
                // gives rate 3. A square image, or one whose longer side is within its limit,
                // gives 1 and leaves the shrinking to the matrix step.
                val rate: Int = if (options.outWidth > options.outHeight && options.outWidth > maxWidth) {
                    options.outWidth / maxWidth
                } else if (options.outWidth < options.outHeight && options.outHeight > maxHeight) {
                    options.outHeight / maxHeight
                } else {
                    1
                }

                // Integer division rounds down, so 1500 against a limit of 1000 gives 1; such
                // images decode at full size and rely on the matrix step.
                options.inSampleSize = if (rate > 0) rate else 1
                var originBitmap = BitmapFactory.decodeFile(srcPath, options)
                // Rescales when either side still exceeds its limit. When both do, each axis is
                // scaled on its own, so 1500x1200 becomes 1000x1000 and the aspect ratio changes;
                // when one does, both axes take its factor.
                if (originBitmap.width > maxWidth || originBitmap.height > maxHeight) {
                    val matrix = Matrix()
                    val scaleX = maxWidth.toFloat() / originBitmap.width
                    val scaleY = maxHeight.toFloat() / originBitmap.height
                    if (scaleX < 1f && scaleY < 1f) matrix.postScale(scaleX, scaleY) else minOf(scaleX, scaleY).let { matrix.postScale(it, it) }
                    originBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.width, originBitmap.height, matrix, true)
                }
                // Drawing onto a fresh ARGB_4444 bitmap and recycling the scaled one keeps only
                // the flattened copy.
                if (srcPath.contains(".gif")) {
                    val newBitmapCache = Bitmap.createBitmap(originBitmap.width, originBitmap.height, Bitmap.Config.ARGB_4444)
                    val canvas = Canvas(newBitmapCache)
                    canvas.drawBitmap(originBitmap, 0f, 0f, null)
                    originBitmap.recycle()
                    originBitmap = newBitmapCache
                }
                return recompressBitmap(originBitmap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Applies one factor, the target height over the current height, to both axes, so 200x100
     * scaled to height 50 becomes 100x50.
     */
    fun scaleToHeight(bitmap: Bitmap?, height: Int): Bitmap? {
        bitmap ?: return null
        val matrix = Matrix()
        matrix.postScale(height / bitmap.height.toFloat(), height / bitmap.height.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Scales each axis to its own target, so the result's aspect ratio follows width and height
     * rather than the source.
     */
    fun scaleBitmap(bitmap: Bitmap?, width: Int, height: Int): Bitmap? {
        bitmap ?: return  null
        val matrix = Matrix()
        matrix.postScale(width.toFloat() / bitmap.width.toFloat(), height.toFloat() / bitmap.height.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
