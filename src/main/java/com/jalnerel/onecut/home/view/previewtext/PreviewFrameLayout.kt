/*
 * A FrameLayout that notifies one optional DetachListener when it is detached from its window;
 * passing null removes the listener.
 */
package com.jalnerel.onecut.home.view.previewtext

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class PreviewFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    interface DetachListener {
        fun onDetached()
    }

    private var detachListener : DetachListener? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Runs after super, so the framework's detach handling has finished first.
        detachListener?.onDetached()
    }

    fun setOnDetachedFromWindowListener(listener: DetachListener?) {
        this.detachListener = listener
    }
}
