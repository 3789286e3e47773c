/*
 * Tests the picture overlay: a picked photo becomes a picture track on the timeline and a view in
 * the preview, a file that is no picture is refused, and the selected picture can be dragged,
 * pinched, copied and cut. The activity's private pictureEditor is read by reflection for tracks
 * and selection, while ops lists the operation types recorded for the current project, so each
 * action can be checked against the history. Each test starts from a new editor and works only
 * through clicks, scrolls and raw touch events.
 */
package com.jalnerel.onecut.overlay

import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.picture.PictureEditor
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.utils.CoverUtils
import com.jalnerel.onecut.utils.database.operation.OpDbHelper
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class PictureTest {

    /**
     * Reads a private field by reflection, so renaming it breaks these tests at run time, not at
     * compile time.
     */
    private fun editor(a: MainActivity) =
        MainActivity::class.java.getDeclaredField("pictureEditor").apply { isAccessible = true }.get(a) as PictureEditor

    companion object {
        /** The types of the project's recorded operations, oldest first. */
        fun ops() = MainConfig.instance.mainIndexMuster.map { OpDbHelper.instance.queryModule("op_table_" + CoverUtils.path, it)!!.opType }
    }

    /** A 4 s clip with one picture added at the playhead (which selects it). */
    private fun withPicture(): MainActivity = OverlayKit.editor(4).also { OverlayKit.addPictures(it, OverlayKit.picture("p.png")) }

    @Test
    fun aPickedPhotoBecomesAPictureTrack() {
        val a = withPicture()
        val track = editor(a).pictureTracks.single()
        // On a 4 s clip the picture added at the playhead spans 0 to 3000 ms.
        assertEquals(0L, track.timeStart)
        assertEquals(3000L, track.timeEnd)
        assertEquals(3, OverlayKit.scroller(a).getSecondaryTrackInformations()!!.single().trackType)
        val view = a.findViewById<ViewGroup>(R.id.picture_layer).getChildAt(0)
        assertEquals(View.VISIBLE, view.visibility)
        // The preview view is as wide as the 120 px picture that was generated.
        assertEquals(120, view.layoutParams.width)
    }

    @Test
    fun aPhotoPickedWithAVideoGoesToThePictureTrackCentredOnTheFittedPreview() {
        val a = HomeKit.editor()
        HomeKit.pick(a, HomeKit.video("v.mp4"), OverlayKit.picture("p.png"))
        TestMedia.waitUntil { editor(a).pictureTracks.size == 1 && OverlayKit.player(a).videoTrackList.size == 1 }
        HomeKit.settle()
        val video = a.findViewById<View>(R.id.video_view).layoutParams
        // The picture layer takes the width of the video view, which was fitted to the preview.
        assertEquals(video.width, a.findViewById<View>(R.id.picture_layer).layoutParams.width)
        // The selection frame sits on the picture.
        fun centreY(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1] + v.height / 2f
        // The frame's vertical centre must lie within 2 px of the picture view's centre in the
        // window.
        assertEquals(centreY(a.findViewById<ViewGroup>(R.id.picture_layer).getChildAt(0)), centreY(editor(a).selectedFrameView!!), 2f)
    }

    @Test
    fun aFileThatIsNoPictureIsRefused() {
        val a = OverlayKit.editor(2)
        // Width 0 writes plain text under a .png name.
        OverlayKit.addPictures(a, OverlayKit.picture("bad.png", 0))
        assertEquals(a.getString(R.string.add_picture_fail_tip), ShadowToast.getTextOfLatestToast())
        assertTrue(editor(a).pictureTracks.isEmpty())
    }

    @Test
    fun dragScaleAndRotateTheSelectedPictureAndCommitThem() {
        val a = withPicture()
        val pe = editor(a)
        val layer = a.findViewById<View>(R.id.picture_frame_layer)
        val frame = pe.selectedFrameView!!
        val startX = pe.selectedTrack!!.pictureX
        // The down lands 20 px inside the selection frame, so it falls on the picture.
        val x = frame.translationX + 20
        val y = frame.translationY + 20
        OverlayKit.touch(layer, ACTION_DOWN, x, y)
        OverlayKit.touch(layer, ACTION_MOVE, x + 15, y + 10)
        OverlayKit.touch(layer, ACTION_MOVE, x + 30, y + 20)
        OverlayKit.touch(layer, ACTION_UP, x + 30, y + 20)
        // The drag covers 30 px in x, so pictureX grows by 30.
        assertEquals(startX + 30f, pe.selectedTrack!!.pictureX, 0.01f)
        val moved = pe.selectedTrack!!.pictureX
        // Two fingers 200 px apart move apart and turn (the span must pass the platform's minimum).
        OverlayKit.touch(layer, ACTION_DOWN, 60f, 100f)
        // The pointer index sits in the bits above the action, so 1 shl 8 marks index 1: the
        // second finger goes down at (260, 100).
        OverlayKit.touch(layer, ACTION_POINTER_DOWN or (1 shl 8), 60f, 100f, 260f, 100f)
        // Each step moves the fingers 8 px apart on both axes; after 5 steps they stand at (20,
        // 60) and (300, 140), so the span grows from 200 to about 291 px and their line turns
        // about 16 degrees.
        for (i in 1..5) OverlayKit.touch(layer, ACTION_MOVE, 60f - 8 * i, 100f - 8 * i, 260f + 8 * i, 100f + 8 * i)
        OverlayKit.touch(layer, ACTION_POINTER_UP or (1 shl 8), 20f, 60f, 300f, 140f)
        OverlayKit.touch(layer, ACTION_UP, 20f, 60f)
        assertTrue(pe.selectedTrack!!.pictureWidth > 120)
        assertTrue(pe.selectedTrack!!.pictureRotateAngle != 0f)
        assertTrue(moved != 0f)
        // Tapping the clip deselects the picture, which commits it.
        val clip = OverlayKit.scroller(a).mainTrack!!.videoInformations[0].thumbnailView
        OverlayKit.tapTimeline(a, clip, clip.width / 2f, clip.height / 2f)
        assertTrue(50 in ops())
        assertEquals(false, pe.editing)
    }

    @Test
    fun theEditPanelCopiesThePictureTrack() {
        val a = withPicture()
        // A click on f0 of the edit panel leaves two picture tracks, two timeline tracks, and op
        // type 48 last.
        a.findViewById<View>(R.id.filter_edit_layout).findViewById<View>(R.id.f0).performClick()
        HomeKit.settle()
        assertEquals(2, editor(a).pictureTracks.size)
        assertEquals(2, OverlayKit.scroller(a).getSecondaryTrackInformations()!!.size)
        assertEquals(48, ops().last())
    }

    @Test
    fun theEditPanelCutsAtThePlayheadAndThePictureShowsOnlyInItsTime() {
        val a = withPicture()
        val pe = editor(a)
        // Pixels per second on the picture track; times it by a time in seconds to get the scroll
        // offset for that time.
        val perSecond = OverlayKit.scroller(a).secondaryTrack!!.pictureController.pixelsPerSecond
        // Past the picture's end nothing is cut, on the timeline or in the player.
        val recorded = ops().size
        // 3.06 s lies past the track's 3000 ms end, so the f4 click must leave history, player and
        // timeline as they were.
        OverlayKit.scroller(a).scrollTo((3.06f * perSecond).toInt(), 0)
        HomeKit.settle()
        a.findViewById<View>(R.id.filter_edit_layout).findViewById<View>(R.id.f4).performClick()
        HomeKit.settle()
        assertEquals(recorded, ops().size)
        assertEquals(1, OverlayKit.player(a).hasImageTrack())
        assertEquals(1, OverlayKit.scroller(a).getSecondaryTrackInformations()!!.size)
        // At 1.5 s the playhead is inside the picture, and its view shows.
        OverlayKit.scroller(a).scrollTo((1.5f * perSecond).toInt(), 0)
        HomeKit.settle()
        assertEquals(View.VISIBLE, pe.selectedPictureView!!.visibility)
        a.findViewById<View>(R.id.filter_edit_layout).findViewById<View>(R.id.f4).performClick()
        HomeKit.settle()
        assertEquals(41, ops().last())
        val (first, second) = pe.pictureTracks
        assertEquals(first.timeEnd, second.timeStart)
        // The split falls at the playhead: 1500 ms, within 50 ms, as the scroll offset is cut to
        // whole pixels.
        assertEquals(1500f, first.timeEnd.toFloat(), 50f)
        OverlayKit.scroller(a).scrollTo((3.5f * perSecond).toInt(), 0)
        HomeKit.settle()
        // At 3.5 s, past the first piece's end, that piece's view is hidden.
        assertEquals(View.GONE, pe.bitmapViews[first.uuid]!!.pictureView.visibility)
    }
}
