/*
 * Tests text overlays: adding text through the text dialog, cutting at the playhead, refusing
 * empty text, touch gestures on the overlay layer, and the text panel's font, colour and
 * transparency with undo. The activity's private subtitleView is read by reflection for tracks and
 * selection; enter fills and confirms whichever dialog was shown last, and label reads the text on
 * the one timeline track. Operation types come from PictureTest.ops, so each step's effect on the
 * history is checked next to the views and the player.
 */
package com.jalnerel.onecut.overlay

import android.graphics.Color
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.picture.PreviewSubtitleView
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.home.view.bottommenu.text.FontCatalog
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class TextTest {

    /**
     * Reads a private field by reflection; renaming it breaks every test here at run time.
     */
    private fun subtitles(a: MainActivity) =
        MainActivity::class.java.getDeclaredField("subtitleView").apply { isAccessible = true }.get(a) as PreviewSubtitleView

    /** Types the text into the open text dialog and confirms it. */
    private fun enter(text: String) {
        // Uses the last dialog shown, so a call must come right after the click that opened the
        // text dialog.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.l9).setText(text)
        dialog.findViewById<View>(R.id.la).performClick()
        HomeKit.settle()
    }

    /** A 4 s clip with the text "Hello" added (which selects it). */
    private fun withText(): MainActivity = OverlayKit.editor(4).also {
        it.findViewById<View>(R.id.add_text).performClick()
        enter("Hello")
    }

    /**
     * single() throws unless exactly one timeline track exists.
     */
    private fun label(a: MainActivity) = OverlayKit.scroller(a).getSecondaryTrackInformations()!!.single().soundManager.getTextDesc()

    @Test
    fun addTextMakesATextTrack() {
        val a = withText()
        val track = subtitles(a).tracks.single()
        // The new text lasts 3000 ms on the 4 s clip.
        assertEquals(3000L, track.timeEnd - track.timeStart)
        assertEquals("Hello", label(a))
        val shown = a.findViewById<ViewGroup>(R.id.text_preview_layer).getChildAt(0) as TextView
        assertEquals("Hello", shown.text.toString())
        assertEquals(View.VISIBLE, shown.visibility)
        // Centred on the video, to which the preview was fitted.
        assertEquals(a.findViewById<View>(R.id.video_view).layoutParams.width / 2f, track.textX + track.width / 2f, 1f)
    }

    @Test
    fun cutSplitsATextOnlyWithThePlayheadInsideIt() {
        val a = withText()
        val scroller = OverlayKit.scroller(a)
        fun cutAt(seconds: Float) {
            // Treats the text controller's volumeScale as pixels per second when turning seconds
            // into a scroll offset.
            scroller.scrollTo((seconds * scroller.secondaryTrack!!.textController.volumeScale).toInt(), 0)
            HomeKit.settle()
            a.findViewById<View>(R.id.filter_edit_layout).findViewById<View>(R.id.f4).performClick()
            HomeKit.settle()
        }
        val ops = PictureTest.ops().size
        // 3.06 s is past the text's 3000 ms end: one track stays in player and timeline, and no
        // operation is recorded.
        cutAt(3.06f)
        assertEquals(1, OverlayKit.player(a).hasTextTrack())
        assertEquals(1, scroller.getSecondaryTrackInformations()!!.size)
        assertEquals(ops, PictureTest.ops().size)
        // 1.5 s is inside the text: two tracks, each of positive length, with op type 54 last.
        cutAt(1.5f)
        assertEquals(2, OverlayKit.player(a).hasTextTrack())
        assertEquals(2, scroller.getSecondaryTrackInformations()!!.size)
        assertTrue(subtitles(a).tracks.all { it.timeEnd > it.timeStart })
        assertEquals(54, PictureTest.ops().last())
    }

    @Test
    fun anEmptyTextIsRefused() {
        val a = OverlayKit.editor(2)
        a.findViewById<View>(R.id.add_text).performClick()
        enter("")
        assertTrue(subtitles(a).tracks.isEmpty())
        // Empty text adds no track, and the dialog is closed all the same.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun longPressDragsPinchScalesAndRotatesAndATouchOnTheFrameEditsTheText() {
        val a = withText()
        val psv = subtitles(a)
        val layer = a.findViewById<View>(R.id.text_overlay_layer)
        val views = psv.selectedViews!!
        val x = views.selectView.translationX + 20
        val y = views.selectView.translationY + 20
        // 20 px inside the selection frame; the text view's starting x is kept to measure the
        // drag.
        val startX = views.textView.translationX
        OverlayKit.touch(layer, ACTION_DOWN, x, y)
        // 800 ms held with no move makes the press a long one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        OverlayKit.touch(layer, ACTION_MOVE, x + 10, y + 5)
        OverlayKit.touch(layer, ACTION_MOVE, x + 40, y + 20)
        OverlayKit.touch(layer, ACTION_UP, x + 40, y + 20)
        // The text moves 30 px, the distance from the first move to the last, not the 40 px
        // counted from the down.
        assertEquals(startX + 30, views.textView.translationX, 0.5f)
        val size = views.textView.textSize
        OverlayKit.touch(layer, ACTION_DOWN, 60f, 100f)
        // The second finger is pointer index 1 (1 shl 8); the pinch below widens the span from 200
        // to about 291 px and turns the line about 16 degrees, so size and angle both change.
        OverlayKit.touch(layer, ACTION_POINTER_DOWN or (1 shl 8), 60f, 100f, 260f, 100f)
        for (i in 1..5) OverlayKit.touch(layer, ACTION_MOVE, 60f - 8 * i, 100f - 8 * i, 260f + 8 * i, 100f + 8 * i)
        OverlayKit.touch(layer, ACTION_POINTER_UP or (1 shl 8), 20f, 60f, 300f, 140f)
        OverlayKit.touch(layer, ACTION_UP, 20f, 60f)
        assertTrue(views.textView.textSize > size)
        assertTrue(psv.selectedTrack!!.textRotateAngle != 0f)
        // After the long press, a touch on the frame opens the dialog for the text.
        OverlayKit.touch(layer, ACTION_DOWN, views.selectView.translationX + 10, views.selectView.translationY + 10)
        // The dialog opens with the current text filled in.
        assertEquals("Hello", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.l9).text.toString())
        enter("World")
        assertEquals("World", views.textView.text.toString())
        assertEquals("World", label(a))
        // The new text reaches both preview and timeline label, and op type 67 is recorded.
        assertEquals(67, PictureTest.ops().last())
    }

    @Test
    fun pinchingTheTextSmallStillLeavesItSomethingToRenderOnDeselect() {
        val a = withText()
        val psv = subtitles(a)
        val layer = a.findViewById<View>(R.id.text_overlay_layer)
        // Two fingers 320 px apart close to 20 px, twice: far more than the text's size.
        repeat(2) {
            OverlayKit.touch(layer, ACTION_DOWN, 20f, 100f)
            OverlayKit.touch(layer, ACTION_POINTER_DOWN or (1 shl 8), 20f, 100f, 340f, 100f)
            // Each step brings the fingers 10 px closer; after 15 steps they stand at 170 and 190,
            // so the span shrinks from 320 to 20 px, a sixteenth, and the pinch runs twice.
            for (i in 1..15) OverlayKit.touch(layer, ACTION_MOVE, 20f + 10 * i, 100f, 340f - 10 * i, 100f)
            OverlayKit.touch(layer, ACTION_POINTER_UP or (1 shl 8), 170f, 100f, 190f, 100f)
            OverlayKit.touch(layer, ACTION_UP, 170f, 100f)
        }
        val track = psv.selectedTrack!!
        // Size and bounds must stay above zero however small the pinch drives them.
        assertTrue(track.textSize > 0f && track.width > 0 && track.height > 0)
        // Tapping the clip deselects the text, which renders it for the player.
        val clip = OverlayKit.scroller(a).mainTrack!!.videoInformations[0].thumbnailView
        OverlayKit.tapTimeline(a, clip, clip.width / 2f, clip.height / 2f)
        // The deselect records op type 57.
        assertEquals(57, PictureTest.ops().last())
    }

    @Test
    fun theTextPanelSetsFontColourAndTransparencyAndUndoRestoresThem() {
        val a = withText()
        // Waits until the font directory holds 9 files before the panel is opened.
        TestMedia.waitUntil { File(FontCatalog.getFontDir()).list()?.size == 9 }
        val panel = a.findViewById<View>(R.id.filter_edit_layout)
        panel.findViewById<View>(R.id.f6).performClick()
        HomeKit.settle()
        fun item(list: Int, position: Int) {
            // findViewHolderForAdapterPosition is null for a position not yet bound, and !! then
            // throws.
            panel.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            HomeKit.settle()
        }
        val track = subtitles(a).selectedTrack!!
        item(R.id.le, 1)
        item(R.id.ed, 2)
        // Position 1 of le, then position 2 of ed, leave the selected track's font at ROBOTO_BOLD.
        assertEquals(FontCatalog._ROBOTO_BOLD, track.url)
        item(R.id.le, 2)
        // Position 6 of cd sets the colour string checked next.
        item(R.id.cd, 6)
        assertEquals("0xd82e2c", track.textHexColor)
        item(R.id.le, 3)
        panel.findViewById<SeekBar>(R.id.lf).progress = 40
        // Progress 40 gives transparency 0.4, so the seek bar is read in hundredths.
        assertEquals(0.4f, track.textTransparency)
        panel.findViewById<View>(R.id.l7).performClick()
        HomeKit.settle()
        // A click on l7 then records op type 57.
        assertEquals(57, PictureTest.ops().last())
        // The player's copy is rendered anew in the chosen colour.
        val rendered = OverlayKit.player(a).getCurrentImageFrame(track.uuid)
        // Scans every pixel of the player's frame for one with red above 150 and green below 100.
        assertTrue(IntArray(rendered.width * rendered.height).also { rendered.getPixels(it, 0, rendered.width, 0, 0, rendered.width, rendered.height) }
            .any { Color.red(it) > 150 && Color.green(it) < 100 })
        a.findViewById<View>(R.id.undo).performClick()
        HomeKit.settle()
        // One undo brings back both transparency 1 and the default font, so the panel's changes
        // undo as one step.
        val restored = subtitles(a).tracks.single()
        assertEquals(1f, restored.textTransparency)
        assertEquals(FontCatalog.getDefaultFontUrl(), restored.url)
    }
}
