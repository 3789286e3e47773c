package com.jalnerel.onecut.overlay

import com.jalnerel.onecut.debug.TestMedia
import com.jalnerel.onecut.home.HomeKit
import com.jalnerel.onecut.home.view.CustomEditScroller
import com.jalnerel.onecut.nativelib.media.VideoView
import com.picas.onecut.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class OverlayScratch {
    @Test
    fun text() {
        val activity = HomeKit.editor()
        HomeKit.pick(activity, HomeKit.video("a.mp4", 4))
        val controller = activity.findViewById<VideoView>(R.id.video_view).mediaController
        TestMedia.waitUntil { controller.duration?.getOrNull(0) == 4000L }
        activity.onTextInput("", "Hello")
        HomeKit.settle()
        val s = activity.findViewById<CustomEditScroller>(R.id.edit_scroller)
        val infos = s.getSecondaryTrackInformations()
        println("infos ${infos?.size} ${infos?.map { it.trackType.toString() + ":" + it.path + ":" + it.soundManager.getTextDesc() + ":" + it.secondaryTrackWidth }}")
    }
}
