/*
 * AppCompatActivity base that wraps its base context with LocaleHelper, using the application's
 * locale resolver. It scales display density before super.onCreate. The companion starts another
 * activity for a result, always with request code 100, and picks the startActivityForResult
 * overload by API level.
 */
package com.syretor.android.framework.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.locale.LocaleHelper

open class SyretorAppCompatActivity : AppCompatActivity() {


    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase, SyretorApplication.requireInstance().localeResolver))
    }

    /**
     * Made public, which widens the protected onCreate it overrides.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {

        DensityScaler.applyDensityToActivity(this)

        super.onCreate(savedInstanceState)
    }

    companion object {
        @JvmOverloads
        @JvmStatic
        fun launchForResult(activity: SyretorAppCompatActivity, clazz: Class<*>) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Request code 100 is fixed, so the caller's onActivityResult must match on 100.
                // The options overload exists only from API 16.
                activity.startActivityForResult(Intent(activity, clazz), 100)
            } else {
                activity.startActivityForResult(Intent(activity, clazz), 100, null)
            }
        }
    }
}
