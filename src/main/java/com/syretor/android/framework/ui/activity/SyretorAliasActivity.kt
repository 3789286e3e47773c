/*
 * AliasActivity base that wraps its base context with LocaleHelper, using the application's locale
 * resolver, and scales density before super.onCreate.
 */
package com.syretor.android.framework.ui.activity

import android.app.AliasActivity
import android.content.Context
import android.os.Bundle
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.locale.LocaleHelper

open class SyretorAliasActivity : AliasActivity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase, SyretorApplication.requireInstance().localeResolver))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Scaling comes before super.onCreate, as in the other base activities.
        DensityScaler.applyDensityToActivity(this)
        super.onCreate(savedInstanceState)
    }
}
