/*
 * Dialog that collects one line of text and hands it, together with a tag set by the caller, to
 * the listener given in the constructor. mTextInputEdit is bound only in onCreate, so it must not
 * be read before the dialog is created.
 */
package com.jalnerel.onecut.home.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.picas.onecut.R

class TextInputDialog(context: Context, private val callback: TextInputListener) : Dialog(context, R.style.ms), View.OnClickListener {
    private var inputText = ""
    lateinit var mTextInputEdit: EditText
    /**
     * Set by the caller before showing and passed back unchanged, so one listener can tell several
     * uses apart.
     */
    var tag = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ay)
        mTextInputEdit = findViewById(R.id.l9)
        findViewById<TextView>(R.id.l8).setOnClickListener(this)
        findViewById<TextView>(R.id.la).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.la -> {
                inputText = mTextInputEdit.text.toString()
                // Empty input closes the dialog without a callback; text made only of spaces still
                // counts as input.
                if (inputText.isNotEmpty()) callback.onTextInput(tag, inputText)
                dismiss()
            }
            R.id.l8 -> {
                dismiss()
            }
            else -> {}
        }
    }

    interface TextInputListener {
        fun onTextInput(tag: String, text: String)
    }
}
