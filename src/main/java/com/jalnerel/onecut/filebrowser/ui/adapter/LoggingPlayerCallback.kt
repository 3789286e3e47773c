package com.jalnerel.onecut.filebrowser.ui.adapter

import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.nativelib.FFAudioPlayer

/**
 * Only writes a log entry for each player event. It changes no adapter or UI state.
 */
internal class LoggingPlayerCallback : FFAudioPlayer.PlayerCallback {

    override fun onStarted() {
        LogWriter.d("zl-LocalAudioAdapter--")
    }

    override fun onPaused() {
        LogWriter.d("zl-LocalAudioAdapter--")
    }

    override fun onStopped() {
        LogWriter.d("zl-LocalAudioAdapter--")
    }

    override fun onCompleted() {
        LogWriter.d("zl-LocalAudioAdapter--")
    }

    override fun onProgress(current: Long, total: Long) {
        LogWriter.d("zl-LocalAudioAdapter--")
    }
}
