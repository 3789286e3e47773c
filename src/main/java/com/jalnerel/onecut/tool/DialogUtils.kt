/*
 * Builds an input dialog around an EditText and a confirm dialog on the given activity, through
 * one shared instance. Each listener runs only from the positive button; the negative button just
 * closes the dialog.
 */
package com.jalnerel.onecut.tool

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText

/**
 * Input and confirm dialogs of the project list.
 */
class DialogUtils private constructor() {

    companion object {
        private val instance = DialogUtils()

        fun getInstance(): DialogUtils = instance
    }

    /**
     * Reports the edited text on confirm; an empty (or blank) text is not reported.
     */
    fun showInputDialog(activity: Activity, title: String, text: String, confirm: String, cancel: String, listener: OnInputListener) {
        val edit = EditText(activity)
        edit.setText(text)
        // Puts the cursor after the prefilled text.
        edit.setSelection(text.length)
        AlertDialog.Builder(activity).setTitle(title).setView(edit)
                .setPositiveButton(confirm) { _, _ ->
                    val value = edit.text.toString().trim()
                    // The value is trimmed first, so "  draft " is reported as "draft".
                    if (value.isNotEmpty()) listener.onInput(value)
                }
                .setNegativeButton(cancel, null)
                .show()
    }

    fun showConfirmDialog(activity: Activity, title: String, content: String, confirm: String, cancel: String, listener: OnConfirmListener) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(content)
                .setPositiveButton(confirm) { _, _ -> listener.onConfirm() }
                .setNegativeButton(cancel, null)
                .show()
    }

    interface OnInputListener {
        fun onInput(value: String)
    }

    interface OnConfirmListener {
        fun onConfirm()
    }
}
