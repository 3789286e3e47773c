/*
 * Builds and updates the timeline views for audio secondary tracks. Each track's
 * SecondaryTrackInformation gets an icon view in iconContainer and a SoundAmplitudeView in
 * soundParent, both sized to the track's pixel width. addTrack and updateTrackList build and
 * configure these views, report the track's x and right edge to moveListener, and ask audioLoader
 * for a waveform; resizeTrack trims a track by a pixel delta and clears its fades. pixelsPerSecond
 * converts between pixels and seconds and should be set before tracks are built or resized, and
 * the listener setters should run before any track is created, because each new view copies the
 * listener fields at that moment.
 */
package com.jalnerel.onecut.home.view.secondarytrack.audio

import android.view.ViewGroup
import android.widget.FrameLayout
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.home.view.listener.AudioTrackChangeListener
import com.jalnerel.onecut.home.view.listener.SoundAmplitudeListener
import com.jalnerel.onecut.home.view.listener.TrackChangeListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackIconView
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackView
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView
import com.jalnerel.onecut.home.view.sound.SoundLineView

/**
 * Both containers receive the views; a null moveListener or audioLoader only skips position
 * reports or waveform requests, since every call on them is a safe call.
 */
class AudioTrackManager(
        val soundParent: FrameLayout,
        val iconContainer: FrameLayout,
        val trackHost: AudioTrackChangeListener?,
        val audioLoader: SoundAmplitudeListener?,
        val moveListener: TrackChangeListener?
) {
    val app = OneCut.getInstance()

    /**
     * Every icon gets this fixed pixel height, whatever its width.
     */
    private val iconHeight = DensityUtils.dpToPx(app, 66)
    val handleWidth = DensityUtils.dpToPx(app, 24)
    private val screenWidth = DensityUtils.getScreenSize(app).x
    /**
     * Two handle widths are the smallest allowed track width and are subtracted before converting
     * width to time: on a screen where 24 dp is 72 px, minWidth is 144, so a 444 px track at 50
     * px/s shows (444 - 144) / 50 = 6 s.
     */
    val minWidth = handleWidth * 2
    val soundHeight = DensityUtils.dpToPx(app, 39)

    private var trackWidth = 0f
    /**
     * Screen centre minus one handle: a 1080 px wide screen with 72 px handles gives 540 - 72 =
     * 468.
     */
    var startOffset = screenWidth / 2f - handleWidth
    var currentOffset = startOffset

    /**
     * Upper bound on the waveform sample count requested from audioLoader.
     */
    val maxAudioLength = DensityUtils.dpToPx(app, 5000)

    var selected = false
    var lastInformation: SecondaryTrackInformation? = null
    var pendingInformation: SecondaryTrackInformation? = null
    var pendingOffset = 0f
    /**
     * Stays 0 until a caller sets it; the width-to-seconds divisions below would then yield
     * infinite or NaN durations.
     */
    var pixelsPerSecond = 0f

    var clickAudioListener: TrackClickListener? = null
    var audioViewListener: SecondaryTrackView.OnSecondaryViewListener? = null
    var volumeListener: SoundLineView.OnChangeVolumeListener? = null

    fun setOnClickAudioListener(listener: TrackClickListener) {
        clickAudioListener = listener
    }

    fun setOnAudioViewListener(listener: SecondaryTrackView.OnSecondaryViewListener) {
        audioViewListener = listener
    }

    fun setOnChangeVolumeListener(listener: SoundLineView.OnChangeVolumeListener) {
        volumeListener = listener
    }

    /**
     * Shared across calls and left pointing at the params of the last icon resized.
     */
    private var iconLayoutParams: ViewGroup.LayoutParams? = null
    fun setIconWidth(view: SecondaryTrackIconView, width: Int) {
        iconLayoutParams = view.layoutParams
        // addTrack and updateTrackList call addView before this method, so the FrameLayout has
        // already given the icon layout params; on a view with none, nothing changes.
        if (iconLayoutParams != null) {
            iconLayoutParams!!.width = width
            iconLayoutParams!!.height = iconHeight
            view.layoutParams = iconLayoutParams
        }
    }

    // from == 0 means the track is trimmed at its start edge
    fun resizeTrack(information: SecondaryTrackInformation, from: Int, delta: Float) {
        // A positive delta shrinks the track and a negative one widens it: width 300 with delta 20
        // becomes 280.
        trackWidth = information.secondaryTrackWidth - delta
        StringBuilder("width: ").append(trackWidth).append("  defaultAudioWidth: ")
                .append(information.defaultSecondaryTrackWidth)
        LogWriter.writeTagged("devAudioCut")
        // Out-of-range widths are rejected before any state changes, so the track stops at
        // minWidth or at its default (untrimmed) width.
        if (!(trackWidth >= minWidth && trackWidth <= information.defaultSecondaryTrackWidth)) {
            return
        }

        // trimming clears any fade in / fade out
        if (information.fadeOutType != 0 || information.fadeInType != 0) {
            information.fadeInType = 0
            information.fadeInTime = 0f
            information.fadeOutType = 0
            information.fadeOutTime = 0f
            // The zeroed values are pushed to the view so its fade lines disappear as well.
            information.soundManager.setLineAmplitudeRight(
                    information.fadeOutType,
                    information.fadeOutTime)
            information.soundManager.setLineAmplitudeLeft(
                    information.fadeInType,
                    information.fadeInTime)
        }

        information.secondaryTrackWidth = trackWidth
        information.soundManager.showTime((trackWidth - minWidth) / pixelsPerSecond)
        information.soundManager.setViewSize(trackWidth.toInt(), soundHeight)
        setIconWidth(information.secondaryTrackIconView, trackWidth.toInt())

        // For a start-edge trim the new x (currentX + delta) goes to moveListener, and
        // cutFrontDistance accumulates the trimmed pixels: x 100, width 300, delta 20 gives x 120
        // and width 280.
        if (from == 0) {
            moveListener?.onTrackXChanged(information, information.currentX + delta)
            information.cutFrontDistance += delta
        }

        // The right edge is computed from currentX as it stands after the onTrackXChanged
        // callback.
        moveListener?.updateTrackWidth((information.currentX + trackWidth).toInt())
        // The flag tells the view which edge moved; addTrack replays the accumulated
        // cutFrontDistance through the same call with true.
        information.soundManager.adjustTranslation(from == 0, delta)
    }

    /**
     * With visible true, the track is built at index trackList.size and appended; with false, it
     * is removed from the list and both containers. Calling with true for a track already in the
     * list adds it and its views a second time.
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
                    clickAudioListener)
            information.secondaryTrackIconView = iconView
            iconContainer.addView(iconView)

            // This path always passes 2 as the view type, whereas addTrack passes the track's own
            // trackType.
            information.soundManager = SoundAmplitudeView(app, soundParent,
                    2)
            information.soundManager.setOnChangeVolumeListener(volumeListener)
            information.soundManager.showTime((information.secondaryTrackWidth - minWidth) / pixelsPerSecond)
            information.soundManager.setOnSecondaryViewListener(audioViewListener)
            information.soundManager.setSecondaryPosition(trackList.size)
            // The amplitude spans the full untrimmed duration, for example 10 s at 50 px/s gives
            // 500 px, while the view itself is sized to the trimmed secondaryTrackWidth below.
            information.soundManager.setAmplitudeWidth((information.intactTime * pixelsPerSecond).toInt())
            information.position = trackList.size
            information.soundManager.setAmplitudeTranslationX(information.mAmplitudeDefaultX)
            // Re-applies any front trim already stored on the track so the waveform lines up with
            // the trimmed start.
            information.soundManager.adjustTranslation(true, information.cutFrontDistance)
            information.soundManager.setOnClickSecondaryTrackListener(clickAudioListener)
            information.soundManager.setVolume(information.volume)
            information.soundManager.setLineAmplitudeLeft(
                    information.fadeInType,
                    information.fadeInTime)
            information.soundManager.setLineAmplitudeRight(
                    information.fadeOutType,
                    information.fadeOutTime)
            // position was set to the list size before appending, so it equals the track's index
            // in trackList.
            trackList.add(information)
            setIconWidth(iconView, information.secondaryTrackWidth.toInt())
            information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), soundHeight)
            moveListener?.onTrackXChanged(information, information.currentX)
            moveListener?.updateTrackWidth((information.currentX + information.secondaryTrackWidth).toInt())

            // Samples are taken from the default width minus the two handles, capped at
            // maxAudioLength; addTrack derives its count from intactTime instead.
            var sampleCount = (information.defaultSecondaryTrackWidth - minWidth).toInt()
            if (sampleCount > maxAudioLength) {
                sampleCount = maxAudioLength
            }
            audioLoader?.generateWaveform(information.path, sampleCount,
                    soundHeight - DensityUtils.dpToPx(app, 4),
                    information.uuid, false)
            // New tracks start hidden and unselected; a later selection has to show them.
            information.soundManager.setViewVisible(false)
            information.secondaryTrackIconView.setSelect(false)
        } else {
            // The SecondaryTrackInformation keeps its view references after removal, so it can be
            // passed back with visible true.
            trackList.remove(information)
            iconContainer.removeView(information.secondaryTrackIconView)
            soundParent.removeView(information.soundManager.rootView)
        }
    }

    /**
     * Same setup as updateTrackList's visible branch, but at a caller-given position and without
     * touching any track list, so the caller keeps its own list in step.
     */
    fun addTrack(information: SecondaryTrackInformation, position: Int) {
        val iconView = SecondaryTrackIconView(
                app,
                position,
                information.trackType,
                clickAudioListener)
        information.secondaryTrackIconView = iconView
        iconContainer.addView(iconView)

        information.soundManager = SoundAmplitudeView(
                app,
                soundParent,
                information.trackType)
        information.soundManager.setOnChangeVolumeListener(volumeListener)
        information.soundManager.showTime((information.secondaryTrackWidth - minWidth) / pixelsPerSecond)
        information.soundManager.setOnSecondaryViewListener(audioViewListener)
        information.soundManager.setSecondaryPosition(position)
        information.soundManager.setAmplitudeWidth((information.intactTime * pixelsPerSecond).toInt())
        information.position = position
        information.soundManager.setAmplitudeTranslationX(information.mAmplitudeDefaultX)
        information.soundManager.adjustTranslation(true, information.cutFrontDistance)
        information.soundManager.setOnClickSecondaryTrackListener(clickAudioListener)
        information.soundManager.setVolume(information.volume)
        information.soundManager.setLineAmplitudeLeft(
                information.fadeInType,
                information.fadeInTime)
        information.soundManager.setLineAmplitudeRight(
                information.fadeOutType,
                information.fadeOutTime)
        setIconWidth(iconView, information.secondaryTrackWidth.toInt())
        information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), soundHeight)
        moveListener?.onTrackXChanged(information, information.currentX)
        moveListener?.updateTrackWidth((information.currentX + information.secondaryTrackWidth).toInt())
        // One sample per pixel of the full duration: 8 s at 50 px/s requests 400 samples, capped
        // at maxAudioLength.
        var sampleCount = (information.intactTime * pixelsPerSecond).toInt()
        if (sampleCount > maxAudioLength) {
            sampleCount = maxAudioLength
        }
        audioLoader?.generateWaveform(information.path, sampleCount,
                soundHeight - DensityUtils.dpToPx(app, 4),
                information.uuid, false)
        information.soundManager.setViewVisible(false)
        information.secondaryTrackIconView.setSelect(false)
    }

    companion object {
        // only sound tracks (type 2) carry volume and fades
        @JvmStatic
        fun applyVolume(information: SecondaryTrackInformation, volume: Float, commit: Boolean) {
            // With commit false the view previews the volume while the stored value stays
            // unchanged; commit true stores it and updates the view too.
            if (information.trackType == 2) {
                if (commit) {
                    information.volume = volume
                }
                information.soundManager.setVolume(volume)
            }
        }

        @JvmStatic
        fun applyFadeIn(information: SecondaryTrackInformation, type: Int, duration: Float, commit: Boolean) {
            // Unlike volume, a committed fade is only stored and the view is not redrawn, so the
            // view keeps showing what the last preview drew.
            if (information.trackType == 2) {
                if (commit) {
                    information.fadeInTime = duration
                    information.fadeInType = type
                } else {
                    information.soundManager.setLineAmplitudeLeft(type, duration)
                }
            }
        }

        @JvmStatic
        fun applyFadeOut(information: SecondaryTrackInformation, type: Int, duration: Float, commit: Boolean) {
            // Same preview/commit split as applyFadeIn, applied to the right-hand fade line.
            if (information.trackType == 2) {
                if (commit) {
                    information.fadeOutTime = duration
                    information.fadeOutType = type
                } else {
                    information.soundManager.setLineAmplitudeRight(type, duration)
                }
            }
        }
    }
}
