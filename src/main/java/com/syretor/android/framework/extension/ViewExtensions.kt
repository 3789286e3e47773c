/*
 * Typed view lookup on an Activity through Utils.findView.
 */
package com.syretor.android.framework.extension

import android.app.Activity
import android.view.View
import com.syretor.android.framework.util.Utils

fun <T : View> Activity.findView(id: Int): T = Utils.findView(this, id)
