package com.syretor.android.framework.util

import android.app.Activity
import android.content.Context
import android.view.View

object Utils {

    @JvmStatic
    fun <T : View> findView(activity: Activity, id: Int): T {
        return activity.findViewById<View>(id) as T
    }

    /**
     * Sleeps the current thread for about the given duration. When the sleep ends early with an exception,
     * it sleeps again for the time that is left.
     *
     * @param duration the duration to sleep
     */
    @JvmStatic
    fun sleep(duration: Long) {
        val start = System.currentTimeMillis()
        var remaining = duration
        // A zero or negative duration returns at once without sleeping.
        while (remaining > 0) {
            try {
                Thread.sleep(remaining)
                break
            } catch (ie: Exception) {
                // Time left is measured from the first start, so repeated interruptions never
                // stretch the total past duration.
                remaining = duration - (System.currentTimeMillis() - start)
            }
        }
    }
}

fun <T : View> Activity.findView(id: Int): T = Utils.findView(this, id)

fun Context.dp2px(dp: Int): Int = DensityUtils.dipToPx(this, dp)
