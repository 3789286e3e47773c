/*
 * Casts its argument to HomeProjectPresenter and requests the picker with code 100.
 */
package com.jalnerel.onecut.home.ui

import com.jalnerel.onecut.home.project.HomeProjectPresenter

object ProgressFullListener : (Any?) -> Unit {
    override fun invoke(presenter: Any?) {
        (presenter as HomeProjectPresenter).requestPicker(100)
    }
}
