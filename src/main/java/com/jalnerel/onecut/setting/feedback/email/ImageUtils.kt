/*
 * Bitmap helpers for feedback images. decodeSampled reads a file at reduced resolution and hands
 * it to scaleAndCrop, which goes through transformBitmap to produce an exact targetWidth by
 * targetHeight center crop. compressToLimit re-encodes a bitmap as JPEG under a size cap,
 * getExifRotation reads a file's orientation tag, and rotateBitmap applies a rotation. The option
 * flags are bit masks combined with or; OPTIONS_RECYCLE_INPUT lets the transform recycle the
 * bitmaps it replaces, so callers must not reuse the input afterwards.
 */
package com.jalnerel.onecut.setting.feedback.email

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import com.jalnerel.onecut.OneCut
import com.picas.onecut.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

object ImageUtils {

    fun loadPlaceholder(): Bitmap {
        return BitmapFactory.decodeResource(appResources, R.mipmap.en)
    }

    fun scaleAndCrop(src: Bitmap, width: Int, height: Int, flags: Int): Bitmap {
        val scale: Float
        if (src.width < src.height) {
            scale = width.toFloat() / src.width
        } else {
            scale = height.toFloat() / src.height
        }
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        // OPTIONS_SCALE_UP is always added, so transformBitmap takes its scale-and-crop path
        // instead of padding a smaller source.
        val scaled = transformBitmap(matrix, src, width, height, flags or OPTIONS_SCALE_UP)
        return scaled
    }

    private fun transformBitmap(scaler: Matrix, source: Bitmap, targetWidth: Int, targetHeight: Int, options: Int): Bitmap {
        val scaleUp = options and OPTIONS_SCALE_UP != 0
        val recycle = options and OPTIONS_RECYCLE_INPUT != 0

        val deltaX = source.width - targetWidth
        val deltaY = source.height - targetHeight

        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            // The source is smaller than the target in at least one dimension:
            // draw its centered part onto a blank bitmap of the target size.

            val dst = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val clearPaint = null

            val c = Canvas(dst)

            val src = Rect(Math.max(0, deltaX / 2),
                    Math.max(0, deltaY / 2),
                    Math.min(targetWidth, source.width) + Math.max(0, deltaX / 2),
                    Math.min(targetHeight, source.height) + Math.max(0, deltaY / 2))

            val dstX = (targetWidth - src.width()) / 2
            val dstY = (targetHeight - src.height()) / 2
            val dst_ = Rect(dstX, dstY,
                    targetWidth - dstX, targetHeight - dstY)
            c.drawBitmap(source, src, dst_, clearPaint)
            if (recycle && dst != source) {
                source.recycle()
            }
            c.setBitmap(null)

            return dst
        }

        val bitmapWidthF = source.width.toFloat()
        val bitmapHeightF = source.height.toFloat()
        val targetWidthF = targetWidth.toFloat()
        val targetHeightF = targetHeight.toFloat()

        // Scaling is skipped when the factor is already close to 1.
        var activeScaler: Matrix? = scaler
        // Compares aspect ratios to choose the axis that fits exactly, leaving the other axis to
        // overflow and be cropped. Example: a 1000x800 source for a 400x400 target has 1.25 > 1,
        // so scale = 400/800 = 0.5, which gives 500x400; the crop below then starts at x = 50.
        if (bitmapWidthF / bitmapHeightF > targetWidthF / targetHeightF) {
            // Source is wider than the target's aspect ratio: fit its height.
            val scale = targetHeightF / bitmapHeightF
            // A factor in [0.9, 1.0] means the source is at most about 11% larger than the target,
            // so it is cropped without resampling; any smaller factor, and any enlargement, is
            // scaled.
            if (scale < 0.9f || scale > 1.0f) {
                scaler.setScale(scale, scale)
            } else {
                activeScaler = null
            }
        } else {
            // Source is taller than the target's aspect ratio: fit its width.
            val scale = targetWidthF / bitmapWidthF
            if (scale < 0.9f || scale > 1.0f) {
                scaler.setScale(scale, scale)
            } else {
                activeScaler = null
            }
        }

        var scaledSrc = source
        if (activeScaler != null) {
            scaledSrc = Bitmap.createBitmap(source, 0, 0, source.width, source.height, activeScaler, true)
        }

        // Recycles the source only when a new scaled bitmap has replaced it; with no scaling, the
        // source is still needed for the crop.
        if (recycle && scaledSrc != source) {
            source.recycle()
        }

        val dw = Math.max(0, scaledSrc.width - targetWidth)
        val dh = Math.max(0, scaledSrc.height - targetHeight)
        // dw and dh are clamped at 0, so the crop offsets are never negative.
        val dst = Bitmap.createBitmap(scaledSrc, dw / 2, dh / 2, targetWidth, targetHeight)

        // Frees the intermediate scaled bitmap once the crop is a separate bitmap, but only under
        // the recycle option.
        if (scaledSrc !== source && recycle && scaledSrc != dst) {
            scaledSrc.recycle()
        }

        return dst
    }

    private val OPTIONS_SCALE_UP = 0x1
    private val OPTIONS_RECYCLE_INPUT = 0x2

    private val appResources: Resources
        get() = OneCut.context.resources

    /**
     * Re-encodes as JPEG at quality 100, 90, 80... until the bytes fit in 512 KiB or quality
     * reaches 0. The returned bitmap is the decoded lossy copy, and the input is left untouched.
     */
    fun compressToLimit(bitmap: Bitmap): Bitmap? {
        val baos = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        val MAX_SIZE = 512 * 1024 // bytes
        // Runs at most 11 encodes, at quality 100 down to 0 in steps of 10; at 0 the loop stops
        // even if the output is still over 512 KiB.
        while (baos.toByteArray().size > MAX_SIZE && quality > 0) {
            baos.reset()
            quality -= 10
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        }
        return BitmapFactory.decodeStream(ByteArrayInputStream(baos.toByteArray()), null, null)
    }

    fun getExifRotation(path: String?): Int {
        try {
            val exif = ExifInterface(path)
            // We only recognize a subset of orientation tag values.
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> return 90

                ExifInterface.ORIENTATION_ROTATE_180 -> return 180

                ExifInterface.ORIENTATION_ROTATE_270 -> return 270

                // Flips, transposes and undefined values all report 0 degrees, as do read
                // failures.
                ExifInterface.ORIENTATION_UNDEFINED -> return 0

                else -> return 0
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return 0
    }

    fun decodeSampled(path: String?, width: Int, height: Int): Bitmap? {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        // Calculate inSampleSize
        val widthRatio = options.outWidth / width
        val heightRatio = options.outHeight / height
        var ratio = Math.min(widthRatio, heightRatio)
        options.inSampleSize = if (ratio > 0) ratio else 1
        options.inJustDecodeBounds = false
        options.inPreferredConfig = Bitmap.Config.RGB_565
        options.inTargetDensity = appResources.displayMetrics.densityDpi
        val tmp = BitmapFactory.decodeFile(path, options)
        if (tmp == null) {
            return null
        }
        // The decoded bitmap is only an intermediate, so RECYCLE_INPUT lets the transform free it.
        return scaleAndCrop(tmp, width, height, OPTIONS_RECYCLE_INPUT)
    }

    @JvmOverloads
    fun rotateBitmap(src: Bitmap, degree: Int): Bitmap {
        // create new matrix object
        val matrix = Matrix()

        // setup rotation degree
        matrix.postRotate(degree.toFloat())

        // create a new bitmap from the original using the matrix to transform the result
        val rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)

        // createBitmap can return src itself when the matrix leaves it unchanged, as with degree
        // 0. src is recycled only when a new bitmap was made, so callers must use the returned
        // bitmap.
        if (rotatedBitmap != src) {
            src.recycle()
        }
        return rotatedBitmap
    }
}
