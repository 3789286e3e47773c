/*
 * Checks that music returned by the picker becomes an audio track on the editor's timeline with a
 * waveform image, and that touches on the track's bar trim and move it. The picker is answered by
 * hand with the file's path; the test then sends raw touch events through OverlayKit to the
 * scroller, converting the bar's screen position into the scroller's coordinates, and waits for
 * the player's single audio track to show each change.
 */
package com.jalnerel.onecut.overlay

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.ImageView
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.home.HomeKit
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Native graphics lets bitmaps such as the waveform really be drawn, and the fixed screen size
 * keeps the pixel distances below on one timeline scale.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class AudioTrackTest {

    @Test
    fun usedMusicBecomesAnAudioTrackWithItsWaveformThatMovesAndTrims() {
        val a = OverlayKit.editor(4)
        val music = TestMedia.audio(File(Environment.getExternalStorageDirectory(), "m.mp3"))
        a.findViewById<View>(R.id.add_music).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        // The add-music button recorded a for-result request; the test answers it with RESULT_OK
        // and the path under audio_key, as a picker would.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("audio_key", music.path))
        HomeKit.settle()
        val track = OverlayKit.scroller(a).getSecondaryTrackInformations()!!.single()
        assertEquals(2, track.trackType)
        val played = { OverlayKit.player(a).audioTrackList.single() }
        // The track lasts as long as the file: the 3 s tone's mp3 runs 3.03 s.
        assertEquals(3030L, played().timeEnd)
        TestMedia.waitUntil { track.soundManager.rootView.findViewById<ImageView>(R.id.kd).drawable != null }

        // The right handle of the selected track's bar is dragged 60 px in: 3.03 s become 1.83 s.
        val ces = OverlayKit.scroller(a)
        val bar = track.soundManager.rootView
        val s = IntArray(2).also { ces.getLocationOnScreen(it) }
        val b = IntArray(2).also { bar.getLocationOnScreen(it) }
        // Both locations are on screen, so their difference puts the bar in scroller coordinates;
        // x is 5 px inside the bar's right edge and y at its middle.
        val x = b[0] - s[0] + bar.width - 5f
        val y = b[1] - s[1] + bar.height / 2f
        OverlayKit.touch(ces, ACTION_DOWN, x, y)
        // Moves in 10 px steps to 60 px left of the start; 60 px turning 3030 ms into 1830 ms
        // means 1200 ms, or 20 ms per pixel.
        for (i in 1..6) OverlayKit.touch(ces, ACTION_MOVE, x - 10 * i, y)
        OverlayKit.touch(ces, ACTION_UP, x - 60, y)
        HomeKit.settle()
        TestMedia.waitUntil { played().timeEnd == 1830L }

        // A long press on the bar and a drag of 50 px move it 1 s later.
        val mx = b[0] - s[0] + 60f
        OverlayKit.touch(ces, ACTION_DOWN, mx, y)
        // Holds the finger 800 ms of virtual time, so the press counts as long before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        for (i in 1..5) OverlayKit.touch(ces, ACTION_MOVE, mx + 10 * i, y)
        OverlayKit.touch(ces, ACTION_UP, mx + 50, y)
        HomeKit.settle()
        // 50 px at 20 ms per pixel gives the 1000 ms offset.
        TestMedia.waitUntil { played().timeOffset == 1000L }
    }
}
