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
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(music.path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        a.findViewById<View>(R.id.add_music).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("audio_key", music.path))
        HomeKit.settle()
        val infos = OverlayKit.scroller(a).getSecondaryTrackInformations()!!
        println("DBG ${infos.map { it.trackType.toString() + " " + it.secondaryTrackWidth + " sel " + OverlayKit.scroller(a).secondaryTrack!!.currentSelectPosition }}")
        TestMedia.waitUntil(30) { infos[0].soundManager.amplitudeDrawable != null }
        val bar = infos[0].soundManager.rootView
        val s0 = IntArray(2).also { OverlayKit.scroller(a).getLocationOnScreen(it) }
        val b0 = IntArray(2).also { bar.getLocationOnScreen(it) }
        val x = b0[0] - s0[0] + bar.width - 5f
        val y = b0[1] - s0[1] + bar.height / 2f
        println("DBG bar ${bar.visibility} ${bar.width}x${bar.height} at ${b0.toList()} ces ${s0.toList()}")
        val ces = OverlayKit.scroller(a)
        OverlayKit.touch(ces, android.view.MotionEvent.ACTION_DOWN, x, y)
        for (i in 1..6) { Thread.sleep(20); OverlayKit.touch(ces, android.view.MotionEvent.ACTION_MOVE, x - 10 * i, y) }
        OverlayKit.touch(ces, android.view.MotionEvent.ACTION_UP, x - 60, y)
        HomeKit.settle()
        println("DBG after trim width ${infos[0].secondaryTrackWidth}")
        println("DBG amp ${infos[0].soundManager.amplitudeDrawable} ${OverlayKit.player(a).audioTrackList?.map { it.timeOffset.toString() + " " + it.timeStart + "-" + it.timeEnd }}")
    }
}
