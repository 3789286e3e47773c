/*
 * A FrameLayout that fires a one-shot callback on its next size change: setScroller(true) arms a
 * flag, and the following onSizeChanged clears it and calls the registered ScrollerListener.
 */
package com.jalnerel.onecut.home.view.maintrack.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.syretor.android.framework.util2.LogWriter

class ThumbnailLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    interface ScrollerListener {
        fun onScroll()
    }

    private var scroller : Boolean = false;

    private var scrollerListener: ScrollerListener? = null;


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        LogWriter.writeTagged("checkCurrentZoomProportion");
        // The flag is cleared before the callback, so later resizes stay silent until it is armed
        // again.
        if (scroller) {
            scroller = false;
            scrollerListener?.onScroll();
        }
    }

    fun setScroller(p: Boolean) {
        this.scroller = p;
    }

    fun setOnScrollerListener(listener: ScrollerListener?) {
        this.scrollerListener = listener;
    }
}
