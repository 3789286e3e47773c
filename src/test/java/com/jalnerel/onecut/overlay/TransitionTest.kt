/*
 * Robolectric tests of the transition panel. Each test builds an editor through OverlayKit and
 * taps the marker between the first two clips on the R.id.fk timeline to select it and open the
 * panel. It then picks a type in the R.id.m8 list or sets the R.id.m_ duration SeekBar. Results
 * are checked in three places: the main track's transitionsInformation, the player's
 * videoTrackList and the state after undo. HomeKit.settle() runs after each action, and player
 * values are polled with TestMedia.waitUntil.
 */
package com.jalnerel.onecut.overlay

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SeekBar
import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.ui.MainActivity
import com.picas.onecut.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class TransitionTest {

    private fun panel(a: MainActivity): View = a.findViewById(R.id.transition_layout)

    /** Clips (by default 2 s and 3 s) with the transition between the first two tapped. */
    private fun selected(a: MainActivity = OverlayKit.editor(2, 3)): MainActivity {
        // The transition between clips 0 and 1 is stored on clip 1's information; its marker
        // bounds give the tap point.
        val t = OverlayKit.scroller(a).mainTrack!!.videoInformations[1].transitionsInformation
        // Taps the centre of the marker rectangle.
        OverlayKit.tapTimeline(a, a.findViewById(R.id.fk), (t.transitionLeft + t.transitionRight) / 2, (t.transitionTop + t.transitionBottom) / 2)
        return a
    }

    private fun pick(a: MainActivity, position: Int) {
        // Position 0 clears the transition (type -1) and position 1 gives type 1, as the tests
        // assert; the !! fails if that row is not laid out.
        panel(a).findViewById<RecyclerView>(R.id.m8).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        HomeKit.settle()
    }

    /**
     * Read afresh on each call, so assertions after undo see what the track holds at that moment.
     */
    private fun transition(a: MainActivity) = OverlayKit.scroller(a).mainTrack!!.videoInformations[1].transitionsInformation

    @Test
    fun tappingTheMarkerSelectsItAndShowsThePanel() {
        val a = selected()
        // The selected index is the index of the clip that holds the marker.
        assertEquals(1, OverlayKit.scroller(a).mainTrack!!.selectedTransitionIndex)
        assertEquals(View.VISIBLE, panel(a).visibility)
    }

    @Test
    fun typeAndDurationReachTimelineAndPlayerAndUndoRestoresThem() {
        val a = selected()
        pick(a, 1)
        // With clips of 2 s and 3 s the bar's max is 100 and each step is 0.01 s, so progress 50
        // gives 0.5 s, which the player receives as 500 ms.
        panel(a).findViewById<SeekBar>(R.id.m_).progress = 50
        HomeKit.settle()
        assertEquals(1, transition(a).transitionType)
        assertEquals(0.5f, transition(a).transitionTime)
        // Re-reads track 1 on every poll.
        val clip = { OverlayKit.player(a).videoTrackList[1] }
        TestMedia.waitUntil { clip().overlayDuration == 500 }
        assertEquals(1, clip().overlayIndex)
        a.findViewById<View>(R.id.undo).performClick()
        HomeKit.settle()
        // One undo reverts only the duration; the type picked before it stays 1.
        assertEquals(0f, transition(a).transitionTime)
        assertEquals(1, transition(a).transitionType)
    }

    @Test
    fun noneOrTheHideButtonHidesThePanelAndClearsTheTransition() {
        val a = selected()
        pick(a, 2)
        // Picking none after another type clears the type to -1 and closes the panel.
        pick(a, 0)
        assertEquals(-1, transition(a).transitionType)
        assertEquals(View.GONE, panel(a).visibility)
        // Reopens the panel so its hide button can be tested separately.
        OverlayKit.tapTimeline(a, a.findViewById(R.id.fk), (transition(a).transitionLeft + transition(a).transitionRight) / 2,
            (transition(a).transitionTop + transition(a).transitionBottom) / 2)
        panel(a).findViewById<View>(R.id.m1).performClick()
        HomeKit.settle()
        assertEquals(View.GONE, panel(a).visibility)
        assertEquals(-1, OverlayKit.scroller(a).mainTrack!!.selectedTransitionIndex)
    }

    @Test
    fun theLongestDurationIsHalfTheShorterClip() {
        val a = selected()
        pick(a, 3)
        val seek = panel(a).findViewById<SeekBar>(R.id.m_)
        // SeekBar clamps progress above max to max.
        seek.progress = seek.max + 100
        HomeKit.settle()
        // Half the shorter 2 s clip is 1 s, so the max of 100 means 1 s at full progress, and the
        // player gets 1000 ms.
        assertEquals(100, seek.max)
        assertEquals(1f, transition(a).transitionTime)
        TestMedia.waitUntil { OverlayKit.player(a).videoTrackList[1].overlayDuration == 1000 }
    }

    @Test
    fun noneLeavesTheClipsEndToEnd() {
        val a = selected(OverlayKit.editor(3, 4, 2))
        pick(a, 1)
        panel(a).findViewById<SeekBar>(R.id.m_).progress = 100
        HomeKit.settle()
        assertEquals(1f, transition(a).transitionTime)
        pick(a, 0)
        TestMedia.waitUntil { OverlayKit.player(a).videoTrackList[1].overlayDuration == 0 }
        val track = OverlayKit.scroller(a).mainTrack!!
        // The second thumbnail starts exactly where the first clip's width ends, so no overlap
        // remains.
        assertEquals(track.videoInformations[0].totalWidth, track.videoInformations[1].thumbnailView.translationX)
        // With clips of 3, 4 and 2 s the track spans 9 s, the player's total in ms divided by
        // 1000; the earlier 1 s transition no longer shortens it.
        assertEquals(OverlayKit.player(a).duration!![0] / 1000f, track.totalWidth / track.secondWidth, 0.01f)
    }
}
