/*
 * Forwards a play-icon tap to togglePlay with the row position and entry captured when the row was
 * bound.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import android.view.View
import com.jalnerel.onecut.filebrowser.file.entity.AudioEntity

internal class PlayClickListener(
        private val adapter: LocalAudioAdapter,
        private val position: Int,
        private val entity: AudioEntity) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.togglePlay(position, entity);
    }
}
