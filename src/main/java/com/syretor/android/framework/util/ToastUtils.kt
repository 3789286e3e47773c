/*
 * Toast entry point; passes the text on to DensityUtils.showToast.
 */
package com.syretor.android.framework.util

import android.content.Context

object ToastUtils {

    @JvmStatic
    fun show(context: Context, text: String) = DensityUtils.showToast(context, text)
}
