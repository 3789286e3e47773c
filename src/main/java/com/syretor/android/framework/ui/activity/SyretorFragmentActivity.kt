/*
 * FragmentActivity base that wraps its base context with LocaleHelper, using the application's
 * locale resolver, and scales density before super.onCreate.
 */
package com.syretor.android.framework.ui.activity

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.locale.LocaleHelper

open class SyretorFragmentActivity : FragmentActivity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase, SyretorApplication.requireInstance().localeResolver))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Scaling runs before super.onCreate, so fragments and views created afterwards see the
        // new metrics.
        DensityScaler.applyDensityToActivity(this)
        super.onCreate(savedInstanceState)
    }
}
