/*
 * Drives TestPlayAudioTestActivity through load, play, seek, pause and stop with a 3 s tone made
 * by ffmpeg. The file is supplied by answering the activity's pick request with a file URI. Once
 * loaded, the seek bar must reach max 3, and it is then moved as a user would drag it. The player
 * id, read from the activity's private playerId field, is checked directly on
 * FFmpeg.getAudioPlayer2().
 */
package com.jalnerel.onecut.debug

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.SeekBar
import android.widget.TextView
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.test.TestPlayAudioTestActivity
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TestPlayAudioTestActivityTest {

    @Test
    fun loadsPlaysSeeksPausesAndStops() {
        val audio = TestMedia.audio(File(System.getProperty("java.io.tmpdir"), "debug-tone.wav"))
        val activity = Robolectric.buildActivity(TestPlayAudioTestActivity::class.java).setup().get()
        activity.onAddAudio(null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(audio)))
        assertEquals("Path: ${audio.path}", activity.findViewById<TextView>(R.id.bh).text.toString())

        activity.onPlayStart(null)
        val progress = activity.findViewById<SeekBar>(R.id.e)
        TestMedia.waitUntil { progress.max == 3 }
        val player = FFmpeg.getAudioPlayer2()
        val id = ReflectionHelpers.getField<Long>(activity, "playerId")
        val seek = shadowOf(progress).onSeekBarChangeListener
        // Start, set and stop mirror a touch drag, so the listener sees a finished drag to 2;
        // after resuming, the bar must reach 2.
        seek.onStartTrackingTouch(progress)
        progress.progress = 2
        seek.onStopTrackingTouch(progress)
        activity.onPlayPause(null)
        // After pause isPlaying must be non-zero; after stop isIdle must return 0 and the bar must
        // be back at 0.
        assertTrue(player.isPlaying(id) != 0)
        activity.onPlayStart(null)
        TestMedia.waitUntil { progress.progress == 2 }
        activity.onPlayStop(null)
        TestMedia.waitUntil { player.isIdle(id) == 0 && progress.progress == 0 }
    }
}
