/*
 * View callback that exposes an Activity, which ActivityController uses to build its permission
 * helper.
 */
package com.syretor.android.framework.ui.activity

import android.app.Activity
import com.syretor.android.framework.ui.UiCallback

interface ActivityProvider : UiCallback {

    val activity: Activity

}
