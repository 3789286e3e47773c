/*
 * Reports whether the active network is connected, using the deprecated activeNetworkInfo. No
 * active network counts as false; the other two names give the same answer.
 */
package com.syretor.android.framework.util2

import android.content.Context
import android.net.ConnectivityManager
import com.syretor.android.framework.SyretorApplication

object NetworkChecker {

    @JvmStatic
    fun isAvailable(): Boolean {
        val manager = SyretorApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isNetworkAvailable(): Boolean = isAvailable()

    @JvmStatic
    fun isConnected(): Boolean = isAvailable()
}
