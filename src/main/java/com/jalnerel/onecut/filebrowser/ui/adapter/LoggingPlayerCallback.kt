/*
 * Player callback that only writes the adapter's log tag on start, pause, stop and progress. The
 * progress values are ignored, and no state changes, so playback events never update the list UI.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.nativelib.FFAudioPlayer

internal class LoggingPlayerCallback : FFAudioPlayer.PlayerCallback {

    override fun onStart() {
        LogWriter.d("zl-LocalAudioAdapter--")
    }

    override fun onPause() {
        LogWriter.d("zl-LocalAudioAdapter--")
    }

    // Also called at the natural end of the track.
    override fun onStop() {
        LogWriter.d("zl-LocalAudioAdapter--")
    }

    override fun onProgress(current: Long, total: Long) {
        LogWriter.d("zl-LocalAudioAdapter--")
    }
}
