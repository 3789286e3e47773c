/*
 * Implements WaveGenerator.Callback with empty bodies, so subclasses override only the callbacks
 * they need.
 */
package com.jalnerel.onecut.utils.tumb.helper.wave

import android.graphics.drawable.Drawable
import com.jalnerel.onecut.utils.tumb.exec.CmdValue

open class EmptyListener : com.jalnerel.onecut.utils.tumb.helper.wave.WaveGenerator.Callback{
    override fun onDrawableReady(drawable: Drawable?, cmdValue: CmdValue?) {
    }

    override fun onTaskFinished(cmdValue: CmdValue) {
    }
}
