/*
 * Casts its argument to HomeProjectPresenter and requests the picker with code 101.
 */
package com.jalnerel.onecut.home.ui

import com.jalnerel.onecut.home.project.HomeProjectPresenter

object ProgressErrorListener : (Any?) -> Unit {
    override fun invoke(presenter: Any?) {
        (presenter as HomeProjectPresenter).requestPicker(101)
    }
}
