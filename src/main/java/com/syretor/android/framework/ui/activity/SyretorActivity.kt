/*
 * Base Activity that wraps its base context with LocaleHelper, using the application's locale
 * resolver. It scales display density before super.onCreate. The companion starts another
 * activity, choosing the startActivity overload by API level.
 */
package com.syretor.android.framework.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.locale.LocaleHelper

open class SyretorActivity : Activity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase, SyretorApplication.requireInstance().localeResolver))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so layouts a subclass inflates after calling super already
        // see the scaled metrics.
        DensityScaler.applyDensityToActivity(this)
        super.onCreate(savedInstanceState)
    }

    companion object {
        @JvmOverloads
        @JvmStatic
        fun launch(activity: SyretorActivity, clazz: Class<*>) {
            // The startActivity overload that takes an options Bundle exists only from API 16.
            // Older versions use the one-argument form, and newer ones pass null options.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                activity.startActivity(Intent(activity, clazz))
            } else {
                activity.startActivity(Intent(activity, clazz), null)
            }
        }
    }

}
