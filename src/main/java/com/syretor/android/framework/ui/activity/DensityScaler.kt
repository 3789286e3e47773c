/*
 * Sets a design width and rewrites the live display metrics in place, so that layouts scale to it.
 * applyDensity must run first: it sets the width to 360 and rescales the application's metrics.
 * Until it has run, applyDensityToActivity returns without changes. Each call computes density as
 * reference pixels divided by the design width. It keeps the system's ratio of scaled density to
 * density, so the user's font scale survives. It sets densityDpi to 160 times the new density. The
 * old and new values are logged around each change.
 */
package com.syretor.android.framework.ui.activity

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.util2.traceI

// Rescales display metrics so that the screen width always spans designWidth dp.
internal object DensityScaler {

    /**
     * Zero until applyDensity runs. applyDensityToActivity checks it and does nothing while it is
     * zero.
     */
    private var designWidth: Int = 0

    @JvmStatic
    fun applyDensity(application: Application) {
        // Fixed here on every call, so later calls keep the same design width.
        designWidth = 360

        val resources = application.resources
        val appDisplayMetrics = resources.displayMetrics

        val systemDisplayMetrics = Resources.getSystem().displayMetrics; // 获取系统metrics信息

        "old density: ${appDisplayMetrics.density}".traceI()
        "old scaledDensity: ${appDisplayMetrics.scaledDensity}".traceI()
        "old densityDpi: ${appDisplayMetrics.densityDpi}".traceI()
        // For example, a 1080 px wide screen gives 1080 / 360 = 3.0.
        val targetDensity = appDisplayMetrics.widthPixels / designWidth.toFloat()
        // With a system scaledDensity of 3.3 and density of 3.0, the font ratio is 1.1, giving 3.0
        // × 1.1 = 3.3.
        val targetScaledDensity = (targetDensity * (systemDisplayMetrics.scaledDensity / systemDisplayMetrics.density))
        // DENSITY_DEFAULT is 160, so a density of 3.0 gives 480.
        val targetDensityDpi = (DisplayMetrics.DENSITY_DEFAULT * targetDensity).toInt()
        // Mutates the metrics object that resources returned, so later lookups through these
        // resources use the new values.
        appDisplayMetrics.apply {
            density = targetDensity
            scaledDensity = targetScaledDensity
            densityDpi = targetDensityDpi
        }
        "new density: ${appDisplayMetrics.density}".traceI()
        "new scaledDensity: ${appDisplayMetrics.scaledDensity}".traceI()
        "new densityDpi: ${appDisplayMetrics.densityDpi}".traceI()
    }

    @JvmStatic
    fun applyDensityToActivity(activity: Activity) {
        if(designWidth <= 0) {
            return
        }

        val activityDisplayMetrics = activity.resources.displayMetrics
        val appDisplayMetrics = SyretorApplication.requireInstance().resources.displayMetrics
        val systemDisplayMetrics = Resources.getSystem().displayMetrics; // 获取系统metrics信息


        "old density: ${appDisplayMetrics.density}".traceI()
        "old scaledDensity: ${appDisplayMetrics.scaledDensity}".traceI()
        "old densityDpi: ${appDisplayMetrics.densityDpi}".traceI()
        // Portrait uses the width and other orientations the height. A screen reported as
        // 1080×2340 in portrait and 2340×1080 in landscape gives 3.0 both ways.
        val targetDensity = if(activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) activityDisplayMetrics.widthPixels / designWidth.toFloat()
        else activityDisplayMetrics.heightPixels / designWidth.toFloat()
        val targetScaledDensity = (targetDensity * (systemDisplayMetrics.scaledDensity / systemDisplayMetrics.density))
        val targetDensityDpi = (DisplayMetrics.DENSITY_DEFAULT * targetDensity).toInt()
        activityDisplayMetrics.apply {
            density = targetDensity
            scaledDensity = targetScaledDensity
            densityDpi = targetDensityDpi
        }
        // The application metrics get the same values, so resources read through the application
        // match the last scaled activity.
        appDisplayMetrics.apply {
            density = targetDensity
            scaledDensity = targetScaledDensity
            densityDpi = targetDensityDpi
        }
        "new density: ${appDisplayMetrics.density}".traceI()
        "new scaledDensity: ${appDisplayMetrics.scaledDensity}".traceI()
        "new densityDpi: ${appDisplayMetrics.densityDpi}".traceI()
    }

}
