/*
 * Builds and updates the timeline views for picture secondary tracks, following the same pattern
 * as the audio manager. Each track gets an icon showing the image at information.path in
 * iconContainer and a SoundAmplitudeView in soundParent that displays the picture, both sized to
 * the track's pixel width. addTrack and updateTrackList build and wire these views and report the
 * track's x and right edge to moveListener. resizeTrack changes the width with only a lower bound.
 * No waveform, volume or fade state is handled here.
 */
package com.jalnerel.onecut.home.view.secondarytrack.picture

import android.widget.FrameLayout
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.home.view.listener.AudioTrackChangeListener
import com.jalnerel.onecut.home.view.listener.TrackChangeListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackIconView
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackView
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView
import com.jalnerel.onecut.home.view.sound.SoundLineView
import android.view.ViewGroup

/**
 * There is no waveform loader; a null moveListener just skips position and width reports.
 */
class PictureTrackManager(
        val soundParent: FrameLayout,
        val iconContainer: FrameLayout,
        val trackHost: AudioTrackChangeListener?,
        val moveListener: TrackChangeListener?
) {
    val app = OneCut.getInstance()

    private val iconHeight = DensityUtils.dpToPx(app, 66)
    val handleWidth = DensityUtils.dpToPx(app, 24)
    private val screenWidth = DensityUtils.getScreenSize(app).x
    val minWidth = handleWidth * 2
    val soundHeight = DensityUtils.dpToPx(app, 39)

    private var trackWidth = 0f
    var startOffset = screenWidth / 2f - handleWidth
    var currentOffset = startOffset

    var selected = false
    var lastInformation: SecondaryTrackInformation? = null
    var pendingInformation: SecondaryTrackInformation? = null
    var pendingOffset = 0f
    /**
     * Used here only to turn widths into the displayed duration; it stays 0 until set.
     */
    var pixelsPerSecond = 0f

    var clickPictureListener: TrackClickListener? = null
    var pictureViewListener: SecondaryTrackView.OnSecondaryViewListener? = null
    /**
     * Passed on to each picture track's view exactly as in the audio manager.
     */
    var volumeListener: SoundLineView.OnChangeVolumeListener? = null

    fun setOnClickPictureListener(listener: TrackClickListener) {
        clickPictureListener = listener
    }

    fun setOnPictureViewListener(listener: SecondaryTrackView.OnSecondaryViewListener) {
        pictureViewListener = listener
    }

    fun setOnChangeVolumeListener(listener: SoundLineView.OnChangeVolumeListener) {
        volumeListener = listener
    }

    private var iconLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * The icon is resized only if addView has already given it layout params, which both build
     * paths ensure by adding it first.
     */
    fun setIconWidth(view: SecondaryTrackIconView, width: Int) {
        iconLayoutParams = view.layoutParams
        if (iconLayoutParams != null) {
            iconLayoutParams!!.width = width
            iconLayoutParams!!.height = iconHeight
            view.layoutParams = iconLayoutParams
        }
    }

    // from == 0 means the track is trimmed at its start edge
    fun resizeTrack(information: SecondaryTrackInformation, from: Int, delta: Float) {
        // Only the minimum width is checked, so a picture track can be widened without limit,
        // unlike an audio track, which is capped at its default width.
        trackWidth = information.secondaryTrackWidth - delta
        if (!(trackWidth >= minWidth)) {
            return
        }

        information.secondaryTrackWidth = trackWidth
        information.soundManager.showTime((trackWidth - minWidth) / pixelsPerSecond)
        information.soundManager.setViewSize(trackWidth.toInt(), soundHeight)
        setIconWidth(information.secondaryTrackIconView, trackWidth.toInt())

        if (from == 0) {
            // The new x comes from the view's current position rather than currentX, and no
            // cutFrontDistance is kept, because nothing is cut from a picture.
            moveListener?.onTrackXChanged(information, information.soundManager.rootView.x + delta)
        }

        // The right edge is also based on the view's x, as read after the callback above.
        moveListener?.updateTrackWidth((information.soundManager.rootView.x + trackWidth).toInt())
    }

    /**
     * visible true builds the track at index trackList.size and appends it; false removes it from
     * the list and both containers.
     */
    fun updateTrackList(
            information: SecondaryTrackInformation,
            trackList: ArrayList<SecondaryTrackInformation>,
            visible: Boolean
    ) {
        if (visible) {
            val iconView = SecondaryTrackIconView(
                    app,
                    trackList.size,
                    information.trackType,
                    clickPictureListener)
            // The icon displays the image from the track's path, in addition to the main view set
            // up below.
            iconView.setSecondaryTrackIconPath(information.path)
            information.secondaryTrackIconView = iconView
            iconContainer.addView(iconView)

            // This path always passes 3 as the view type, whereas addTrack uses
            // information.trackType.
            information.soundManager = SoundAmplitudeView(app, soundParent,
                    3)
            information.soundManager.setOnChangeVolumeListener(volumeListener)
            information.soundManager.showTime((information.secondaryTrackWidth - minWidth) / pixelsPerSecond)
            information.soundManager.setOnSecondaryViewListener(pictureViewListener)
            information.soundManager.setSecondaryPosition(trackList.size)
            information.soundManager.setSecondaryPicture(information.path)
            information.position = trackList.size
            information.soundManager.setOnClickSecondaryTrackListener(clickPictureListener)
            // Appended after position was set to the old size, so position matches the list index.
            trackList.add(information)
            setIconWidth(iconView, information.secondaryTrackWidth.toInt())
            information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), soundHeight)
            moveListener?.onTrackXChanged(information, information.currentX)
            moveListener?.updateTrackWidth((information.currentX + information.secondaryTrackWidth).toInt())
            // New picture tracks also start hidden and unselected.
            information.soundManager.setViewVisible(false)
            information.secondaryTrackIconView.setSelect(false)
        } else {
            trackList.remove(information)
            iconContainer.removeView(information.secondaryTrackIconView)
            soundParent.removeView(information.soundManager.rootView)
        }
    }

    /**
     * Same setup as the visible branch of updateTrackList, at a caller-given position and without
     * changing any list.
     */
    fun addTrack(information: SecondaryTrackInformation, position: Int) {
        val iconView = SecondaryTrackIconView(
                app,
                position,
                information.trackType,
                clickPictureListener)
        iconView.setSecondaryTrackIconPath(information.path)
        information.secondaryTrackIconView = iconView
        iconContainer.addView(iconView)

        information.soundManager = SoundAmplitudeView(
                app,
                soundParent,
                information.trackType)
        information.soundManager.setOnChangeVolumeListener(volumeListener)
        information.soundManager.setOnSecondaryViewListener(pictureViewListener)
        information.soundManager.setSecondaryPosition(position)
        information.soundManager.setSecondaryPicture(information.path)
        // Call order differs from updateTrackList here, but every call is independent of the
        // others, so the resulting view state is the same.
        information.soundManager.showTime((information.secondaryTrackWidth - minWidth) / pixelsPerSecond)
        information.position = position
        information.soundManager.setOnClickSecondaryTrackListener(clickPictureListener)
        setIconWidth(iconView, information.secondaryTrackWidth.toInt())
        information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), soundHeight)
        moveListener?.onTrackXChanged(information, information.currentX)
        moveListener?.updateTrackWidth((information.currentX + information.secondaryTrackWidth).toInt())
        information.soundManager.setViewVisible(false)
        information.secondaryTrackIconView.setSelect(false)
    }
}
