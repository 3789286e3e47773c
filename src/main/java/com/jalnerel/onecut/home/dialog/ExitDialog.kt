/*
 * Two-button dialog styled with R.style.mr: either button closes it, and only the exit button also
 * notifies the listener registered through setOnClickExitListener.
 */
package com.jalnerel.onecut.home.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.picas.onecut.R

class ExitDialog(context: Context) : Dialog(context, R.style.mr), View.OnClickListener {

    /**
     * Stays null until setOnClickExitListener is called; an exit click before that only closes the
     * dialog.
     */
    private var exitListener: ExitListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ax)
        findViewById<TextView>(R.id.bz).setOnClickListener(this)
        findViewById<TextView>(R.id.exit).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bz -> {
                dismiss()
            }
            R.id.exit -> {
                // The listener is called after dismiss, from the same click.
                dismiss()
                exitListener?.onExit()
            }
            else -> {}
        }
    }

    interface ExitListener{
        fun onExit()
    }

    fun setOnClickExitListener(listener: ExitListener){
        exitListener = listener
    }
}
