/*
 * Converts dp and sp values to pixels with the context's display metrics, shows short toasts, and
 * reports the screen size. Most functions are aliases that forward to dipToPx, spToPx or
 * getScreenSize, so a change to those three changes every alias as well. All are JvmStatic, so
 * Java callers can call them on the class.
 */
package com.syretor.android.framework.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.util.TypedValue
import android.view.WindowManager
import android.widget.Toast

object DensityUtils {

    @JvmStatic
    fun dipToPx(context: Context, dpValue: Float): Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dpValue, context.resources.displayMetrics
    )

    /**
     * The float result is truncated, not rounded: at density 1.5, 10 dp gives 15, but 3 dp gives
     * 4.5 and then 4.
     */
    @JvmStatic
    fun dipToPx(context: Context, dpValue: Int): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dpValue.toFloat(), context.resources.displayMetrics
    ).toInt()

    @JvmStatic
    fun dpToPx(context: Context, dpValue: Float): Float = dipToPx(context, dpValue)

    @JvmStatic
    fun dpToPx(context: Context, dpValue: Int): Int = dipToPx(context, dpValue)

    @JvmStatic
    fun dp2px(context: Context, dpValue: Float): Float = dipToPx(context, dpValue)

    @JvmStatic
    fun dp2px(context: Context, dpValue: Int): Int = dipToPx(context, dpValue)

    @JvmStatic
    fun dip2px(context: Context, dpValue: Float): Float = dipToPx(context, dpValue)

    @JvmStatic
    fun dip2px(context: Context, dpValue: Int): Int = dipToPx(context, dpValue)

    @JvmStatic
    fun dpToPxInt(context: Context, dpValue: Int): Int = dipToPx(context, dpValue)

    @JvmStatic
    fun dpToPxF(context: Context, dpValue: Float): Float = dipToPx(context, dpValue)

    @JvmStatic
    fun sp2px(context: Context, spValue: Float): Float = spToPx(context, spValue)

    @JvmStatic
    fun getPixelSize(context: Context): Point = getScreenSize(context)

    /**
     * Sp values also scale with the user's font size setting.
     */
    @JvmStatic
    fun spToPx(context: Context, spValue: Float): Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, spValue, context.resources.displayMetrics
    )

    @JvmStatic
    fun showToast(context: Context, resId: Int) {
        // Toasts need a thread with a Looper, usually the main thread.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(context: Context, content: CharSequence) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun getScreenSize(context: Context): Point {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        // The longer side goes to y unless in landscape: a 1080x1920 display gives (1080, 1920) in
        // portrait and (1920, 1080) in landscape, whatever order getSize filled in.
        if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
            return Point(Math.min(point.x, point.y), Math.max(point.x, point.y))
        else
            return Point(Math.max(point.x, point.y), Math.min(point.x, point.y))
    }
}
