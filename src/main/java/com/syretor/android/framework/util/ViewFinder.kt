/*
 * Java-callable view lookup by id through Utils.findView.
 */
package com.syretor.android.framework.util

import android.app.Activity
import android.view.View

object ViewFinder {

    @JvmStatic
    fun find(activity: Activity, id: Int): View = Utils.findView(activity, id)
}
