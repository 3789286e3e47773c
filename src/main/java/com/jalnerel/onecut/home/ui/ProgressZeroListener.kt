/*
 * Requests the picker with code 100 from a HomeProjectPresenter argument, like
 * ProgressFullListener.
 */
package com.jalnerel.onecut.home.ui

import com.jalnerel.onecut.home.project.HomeProjectPresenter

object ProgressZeroListener : (Any?) -> Unit {
    override fun invoke(presenter: Any?) {
        (presenter as HomeProjectPresenter).requestPicker(100)
    }
}
