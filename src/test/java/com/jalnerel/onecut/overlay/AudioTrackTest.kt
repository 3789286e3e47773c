package com.jalnerel.onecut.overlay

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.home.HomeKit
import com.picas.onecut.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioTrackTest {
    @Test
    fun scratch() {
        val a = OverlayKit.editor(4)
        val music = TestMedia.audio(File(Environment.getExternalStorageDirectory(), "m.mp3"))
        a.findViewById<View>(R.id.add_music).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("audio_key", music.path))
        HomeKit.settle()
        val infos = OverlayKit.scroller(a).getSecondaryTrackInformations()!!
        println("DBG ${infos.map { it.trackType.toString() + " " + it.secondaryTrackWidth + " sel " + OverlayKit.scroller(a).secondaryTrack!!.currentSelectPosition }}")
        TestMedia.waitUntil(30) { infos[0].soundManager.amplitudeDrawable != null }
        println("DBG amp ${infos[0].soundManager.amplitudeDrawable} ${OverlayKit.player(a).audioTrackList?.map { it.timeOffset.toString() + " " + it.timeStart + "-" + it.timeEnd }}")
    }
}
