/*
 * Forwards any dialog button click to the negative callback, ignoring which dialog or button fired
 * it.
 */
package com.syretor.android.framework.ui.permission

import android.content.DialogInterface

internal class DelegatingClickListener(private val negativeListener: DialogFactory.NegativeListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        negativeListener.onNegative()
    }
}
