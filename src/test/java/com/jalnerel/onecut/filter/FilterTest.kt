/*
 * Applies edits from FilterEditLayout's lists to clips in MainActivity's editor and checks that
 * they reach the player's controller and, for sound edits, the timeline's SoundLineView. openMenu
 * loads two clips of 3 s and 2 s and selects the first by a tap on its thumbnail strip. choose
 * taps a list row by filter type, and drag moves a slider as a touch would. FilterMenu.instance is
 * then read to check which items are enabled, with their strength and command values.
 */
package com.jalnerel.onecut.filter

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.debug.TestMedia.waitUntil
import com.jalnerel.onecut.filter.customeview.FilterSeekBar
import com.jalnerel.onecut.filter.menu.FilterMenu
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.ui.MainActivity
import com.jalnerel.onecut.home.view.CustomEditScroller
import com.jalnerel.onecut.home.view.maintrack.video.ThumbnailView
import com.jalnerel.onecut.home.view.sound.SoundLineView
import com.jalnerel.onecut.nativelib.media.VideoView
import com.jalnerel.onecut.utils.AppPaths
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSeekBar
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilterTest {
    private lateinit var activity: MainActivity
    private val menu get() = FilterMenu.instance
    private val panel get() = activity.findViewById<FilterEditLayout>(R.id.filter_edit_layout)
    private val player get() = activity.findViewById<VideoView>(R.id.video_view).mediaController
    /** What the player's controller holds for the first clip, as the commands reached it. */
    private val clip get() = player.videoTrackList[0]

    /** The editor with two clips, the first one selected and its edit menu open. */
    private fun openMenu() {
        activity = HomeKit.editor()
        HomeKit.pick(activity, HomeKit.video("f0.mp4", 3), HomeKit.video("f1.mp4", 2))
        // getOrNull(0) keeps the wait going while duration is null or empty; the expected 5000 ms
        // equals the two clips' 3 s and 2 s together.
        waitUntil { player.duration?.getOrNull(0) == 5000L }
        HomeKit.settle()
        select(0)
    }

    /** Taps the clip on the timeline and then the panel's edit button. */
    private fun select(clip: Int) {
        val scroller = activity.findViewById<CustomEditScroller>(R.id.edit_scroller)
        // The strips are R.id.fk's ThumbnailView children sorted by translationX, so index 0 is
        // the leftmost clip whatever the child order.
        val strips = activity.findViewById<android.view.ViewGroup>(R.id.fk).let { fk -> (0 until fk.childCount).map { fk.getChildAt(it) } }
            .filterIsInstance<ThumbnailView>().sortedBy { it.translationX }
        // Scrolling by the strip's offset from the first strip brings the chosen clip to where
        // clip 0 started.
        scroller.scrollTo((strips[clip].translationX - strips[0].translationX).toInt(), 0)
        HomeKit.settle()
        // at is the strip's left edge relative to the scroller on screen, and x its middle; y is
        // halfway between endDistance and itemSpan.
        val at = IntArray(2).also { strips[clip].getLocationOnScreen(it) }[0] - IntArray(2).also { scroller.getLocationOnScreen(it) }[0]
        val x = at + strips[clip].width / 2f
        val y = (scroller.endDistance + scroller.itemSpan) / 2
        val now = SystemClock.uptimeMillis()
        // A down and an up 50 ms later at one point read as a tap. The wait then needs the panel
        // visible and keyed to that clip's uuid before R.id.f6 is clicked.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        waitUntil { panel.filterKey == player.videoTrackList[clip].uuid && panel.visibility == View.VISIBLE }
        panel.findViewById<View>(R.id.f6).performClick()
        HomeKit.settle()
    }

    /** Taps the row of this filter type in the panel's first (R.id.io) or second (R.id.ip) list. */
    private fun choose(list: Int, items: List<FilterMenu.FilterItem>, type: Int) {
        val rows = panel.findViewById<RecyclerView>(list)
        // If no item has the type, indexOfFirst gives -1, no view holder is found and the !!
        // throws.
        val index = items.indexOfFirst { it.filterType == type }
        // Scrolling and settling first make sure the row is laid out, because
        // findViewHolderForAdapterPosition returns null for rows that are not.
        rows.scrollToPosition(index)
        HomeKit.settle()
        rows.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        HomeKit.settle()
    }

    /** Drags a slider to this value and lets it go. */
    private fun drag(seekBar: SeekBar, value: Int) {
        // SeekBar has no getter for its change listener, so it comes from the shadow. Start, set
        // and stop mirror a drag, so code that acts on release runs.
        val listener = Shadow.extract<ShadowSeekBar>(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        seekBar.progress = value
        listener.onStopTrackingTouch(seekBar)
        HomeKit.settle()
    }

    @Test
    fun lutFilterReachesThePlayerAndIsRestoredOnReopening() {
        openMenu()
        choose(R.id.io, menu.allItems, 101)
        choose(R.id.ip, menu.filterItems, 202)
        val lut = "lut3d=file=" + AppPaths.lrFile1Path()
        // Filters reach the controller asynchronously, hence the wait for the lut3d description
        // built from AppPaths.lrFile1Path().
        waitUntil { clip.videoFilterDesc == lut }

        // Selecting the second clip must show no enabled filter item; back on the first, 202 must
        // be the only enabled entry in the second list and 101 enabled in the first.
        select(1)
        assertEquals(0, menu.filterItems.count { it.enabled == 1 })
        select(0)
        assertEquals(listOf(202), menu.filterItems.filter { it.enabled == 1 }.map { it.filterType })
        assertEquals(1, menu.allItems.first { it.filterType == 101 }.enabled)
    }

    @Test
    fun eqValueIsSetWithTheFineSlider() {
        openMenu()
        choose(R.id.io, menu.allItems, 102)
        choose(R.id.ip, menu.eqItems, 301)
        drag(panel.findViewById(R.id.j3), 75)
        panel.findViewById<View>(R.id.f2).performClick()
        // The expected gamma is computed as the slider computes it, by
        // FilterSeekBar.applyEffectValue on a new item of type 301.
        val expected = FilterMenu.FilterItem().also { it.filterType = 301; FilterSeekBar.applyEffectValue(75, it) }.cmdValue
        waitUntil { clip.videoFilterDesc == "eq=gamma=$expected" }
        // strength keeps the raw slider value, 75.
        assertEquals(75, menu.eqItems.first { it.filterType == 301 }.strength)
    }

    @Test
    fun cancelOnTheEqSliderRestoresThePreviousValue() {
        openMenu()
        choose(R.id.io, menu.allItems, 102)
        choose(R.id.ip, menu.eqItems, 302)
        drag(panel.findViewById(R.id.j3), 90)
        // R.id.f1 after a drag to 90 must leave the clip without a video filter, and the item back
        // at strength 50 with cmdValue "NONE".
        panel.findViewById<View>(R.id.f1).performClick()
        HomeKit.settle()
        assertEquals("", clip.videoFilterDesc)
        assertEquals(50, menu.eqItems.first { it.filterType == 302 }.strength)
        assertEquals("NONE", menu.eqItems.first { it.filterType == 302 }.cmdValue)
    }

    @Test
    fun rotationAndFlipReachThePlayer() {
        openMenu()
        choose(R.id.io, menu.allItems, 103)
        choose(R.id.ip, menu.rotateItems, 402)
        // Type 402 sets videoRotate to 90 rather than a filter string, while 403 sets the
        // description to hflip.
        waitUntil { clip.videoRotate == 90 }
        choose(R.id.ip, menu.rotateItems, 403)
        waitUntil { clip.videoFilterDesc == "hflip" }
    }

    @Test
    fun cropRatioReachesThePlayer() {
        openMenu()
        choose(R.id.io, menu.allItems, 104)
        choose(R.id.ip, menu.scaleItems, 502)
        // Type 502 crops a square of the shorter side, centred: for a 320x240 frame gt(ih,iw) is
        // false, so w = h = 240, x = (320-240)/2 = 40 and y = 0.
        waitUntil { clip.videoFilterDesc == "crop=w='if(gt(ih,iw),iw,ih)':h='if(gt(ih,iw),iw,ih)':x='if(gt(ih,iw),0,(iw-ih)/2)':y='if(gt(ih,iw),(ih-iw)/2,0)'" }
    }

    @Test
    fun fadeInReachesThePlayerAndTheSoundLine() {
        openMenu()
        choose(R.id.io, menu.allItems, 110)
        // A slider value of 150 becomes a 1.5 s fade: d=1.5 in afade, and 1.5 in fadeInTime and on
        // the sound line.
        drag(panel.secondEditView.findViewById(R.id.jo), 150)
        panel.secondEditView.findViewById<View>(R.id.mf).performClick()
        waitUntil { clip.audioFilterDesc == "afade=t=in:st=0.0:d=1.5" }
        // This clip shadows the property and names the timeline's first VideoInformation rather
        // than the controller's track.
        val clip = activity.findViewById<CustomEditScroller>(R.id.edit_scroller).mainTrack!!.videoInformations[0]
        assertEquals(1.5f, clip.fadeInTime)
        assertEquals(1.5f, clip.soundManager.rootView.findViewById<SoundLineView>(R.id.ke).getSoundFadeInTime())
    }

    @Test
    fun audioTrackVolumeAndEffectReachThePlayerAndTheSoundLine() {
        openMenu()
        activity.findViewById<View>(R.id.add_music).performClick()
        // The music comes back as an "audio_key" path extra, the form the picker returns.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("audio_key", TestMedia.audio(File(Environment.getExternalStorageDirectory(), "f.wav")).path))
        val scroller = activity.findViewById<CustomEditScroller>(R.id.edit_scroller)
        waitUntil { player.audioTrackList.size == 1 && scroller.secondaryTrack!!.trackInformations.size == 1 }
        // The added track is selected on the secondary track directly rather than by touch, then
        // R.id.f6 opens its lists.
        scroller.secondaryTrack!!.selectTrack(0, true)
        panel.findViewById<View>(R.id.f6).performClick()
        HomeKit.settle()
        choose(R.id.io, menu.allItems, 108)
        // A slider value of 40 must become volumePercent 0.4 on the controller's audio track and
        // 0.4 on its SoundLineView; type 602 then sets the aecho filter.
        drag(panel.secondEditView.findViewById(R.id.jo), 40)
        panel.secondEditView.findViewById<View>(R.id.mf).performClick()
        choose(R.id.io, menu.allItems, 107)
        choose(R.id.ip, menu.audioItems, 602)
        waitUntil { player.audioTrackList[0].audioFilterDesc == "aecho=0.8:0.88:60:0.4" && player.audioTrackList[0].volumePercent == 0.4f }
        val line = scroller.secondaryTrack!!.trackInformations[0].soundManager.rootView.findViewById<SoundLineView>(R.id.ke)
        assertEquals(0.4f, line.getVolume())
    }
}
