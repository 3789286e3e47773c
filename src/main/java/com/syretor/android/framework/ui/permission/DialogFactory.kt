/*
 * Declares a factory for a permission rationale dialog builder and its negative-choice listener.
 */
package com.syretor.android.framework.ui.permission

import android.support.v7.app.AlertDialog

interface DialogFactory {
    fun createDialog(listener: NegativeListener, fallbackListener: NegativeListener?): AlertDialog.Builder?

    interface NegativeListener {
        fun onNegative()
    }
}
