/*
 * Handles a row's action tap. It logs an analytics event, returns the entry's file path to the
 * caller under "audio_key" with RESULT_OK, then finishes the hosting activity.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import android.app.Activity
import android.content.Intent
import android.view.View
import com.jalnerel.onecut.analytics.EventTracker
import com.jalnerel.onecut.filebrowser.file.entity.AudioEntity

internal class ShareClickListener(
        private val adapter: LocalAudioAdapter,
        private val entity: AudioEntity) : View.OnClickListener {

    override fun onClick(v: View) {
        EventTracker.instance.logEvent("add_local_music")

        val data = Intent();
        data.putExtra("audio_key", entity.filePath);

        adapter.activity.setResult(Activity.RESULT_OK, data);
        adapter.activity.finish();
    }
}
