package com.jalnerel.onecut.home.view

import android.view.View
import android.widget.HorizontalScrollView
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.listener.EditScrollCallback
import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.secondarytrack.SecondaryTrackManager
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackIconView
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView

class CustomEditScroller : HorizontalScrollView, View.OnTouchListener, TrackClickListener, EditScrollCallback, MainTrackView.TrackHost, SecondaryTrackManager.SecondaryTrackListener {
    var containerWidth = 0
    var lastX = 0f
    var mainTrack: MainTrackView? = null
    var secondaryTrack: SecondaryTrackManager? = null
    var middle = 0
    val initialWidth: Int
    var downX = 0f
    var startOffset = 0
    var currentOffset = 0
    var videoWidth = 0
    var cutting = false
    var offsetX = 0f
    /**
     * Deletes the selected secondary track and its views. An out-of-range selection, including -1,
     * leaves everything unchanged.
     */
    fun removeSelectedTrack(){
        secondaryTrack?.let {
            if (it.mCurrentSelectPosition >= 0 && it.mCurrentSelectPosition < it.trackInformations.size) {
                // mInformation is captured before removeAt so the removed track's views, type and
                // uuid stay reachable for the rest of this method.
                it.mInformation = it.trackInformations[it.mCurrentSelectPosition]
                it.trackInformations.removeAt(it.mCurrentSelectPosition)
                it.iconLayout.removeView(it.mInformation.secondaryTrackIconView)
                it.trackLayout.removeView(it.mInformation.soundManager.rootView)
                // Later entries shift down by one. Their position is rewritten in the information,
                // the sound view and the icon so all three keep matching the list index.
                for (i in it.mCurrentSelectPosition until it.trackInformations.size) {
                    it.trackInformations[i].position = it.trackInformations[i].position - 1
                    it.trackInformations[i].soundManager.setSecondaryPosition(it.trackInformations[i].position)
                    it.trackInformations[i].secondaryTrackIconView.position = it.trackInformations[i].position
                }
                // Each track type records its own delete operation code
                when (it.mInformation.trackType) {
                    2 -> it.notifySaveOperating(it.mInformation.uuid, 9)
                    3 -> it.notifySaveOperating(it.mInformation.uuid, 40)
                    4 -> it.notifySaveOperating(it.mInformation.uuid, 53)
                }
                // This is cleared before onTrackSelected so the listener receives -1 and false,
                // meaning the selection is gone.
                it.mCurrentSelectPosition = -1
                // onTracksAvailable(false) fires only when the last track is removed.
                if (it.trackInformations.isEmpty()) {
                    it.editListener?.onTracksAvailable(false)
                }
                // The content width is recomputed before relayout, since a track was removed.
                it.updateContentWidth()
                it.editListener?.onTrackSelected(it.mInformation.trackType, "", it.mInformation.uuid, it.mCurrentSelectPosition, false, -1f)
                it.relayoutTracks()
            }
        }
    }
    // Copies the selected secondary track into a new track with the given uuid
    fun addSecondaryTrack(uuid: String) {
        secondaryTrack?.let {
            // With no valid selection nothing is copied, and relayoutTracks is skipped.
            if (it.mCurrentSelectPosition >= 0 && it.mCurrentSelectPosition < it.trackInformations.size) {
                it.mInformation = it.trackInformations[it.mCurrentSelectPosition]
                // Types other than 2, 3 and 4 add nothing, but the tracks are still laid out
                // again.
                when (it.mInformation.trackType) {
                    2 -> {
                        val audio = it.audioController
                        val oldInformation = it.mInformation
                        val trackInformations = it.trackInformations
                        val copyInformation: SecondaryTrackInformation = SecondaryTrackInformation().apply {
                            intactTime = oldInformation.intactTime
                            trackType = 2
                            this.uuid = uuid
                            path = oldInformation.path
                            secondaryTrackIconView = SecondaryTrackIconView(audio.app, trackInformations.size, trackType, audio.clickAudioListener)
                            audio.iconContainer.addView(secondaryTrackIconView)
                            volume = oldInformation.volume
                            fadeOutType = oldInformation.fadeOutType
                            fadeOutTime = oldInformation.fadeOutTime
                            fadeInType = oldInformation.fadeInType
                            fadeInTime = oldInformation.fadeInTime
                            defaultFrontDistance = oldInformation.defaultFrontDistance
                            mAmplitudeDefaultX = oldInformation.mAmplitudeDefaultX
                            currentX = oldInformation.currentX
                            cutFrontDistance = oldInformation.cutFrontDistance
                            soundManager = SoundAmplitudeView(audio.app, audio.soundParent, 2)
                            soundManager.apply {
                                onChangeVolumeListener = audio.volumeListener
                                onSecondaryViewListener = audio.audioViewListener
                                // trackInformations.size is read before the copy is added, so it
                                // is the index the copy will take at the end of the list. The
                                // icon, sound view and position all use it.
                                setSecondaryPosition(trackInformations.size)
                                setVolume2(volume)
                                setLineAmplitudeLeft(fadeInType, fadeInTime)
                                setLineAmplitudeRight(fadeOutType, fadeOutTime)
                            }
                            secondaryTrackWidth = oldInformation.secondaryTrackWidth
                            // Duration is the width minus minWidth, divided by pixelsPerSecond.
                            // For example, (300 - 100) / 50 gives 4 seconds.
                            soundManager.showTime((secondaryTrackWidth - audio.minWidth) / audio.pixelsPerSecond)
                            defaultSecondaryTrackWidth = oldInformation.defaultSecondaryTrackWidth
                            // The amplitude spans the full intact time, not the cut width. For
                            // example, 2.5 s at 50 pixels per second gives 125 px.
                            soundManager.setAmplitudeWidth((this.intactTime * audio.pixelsPerSecond).toInt())
                            position = trackInformations.size
                            soundManager.setAmplitudeTranslationX(this.mAmplitudeDefaultX)
                            soundManager.adjustTranslation(true, this.cutFrontDistance)
                            soundManager.onClickSecondaryTrackListener = audio.clickAudioListener
                        }
                        // The add must follow the apply block, or the size used inside it would be
                        // one too large.
                        trackInformations.add(copyInformation)
                        audio.setIconWidth(copyInformation.secondaryTrackIconView, copyInformation.secondaryTrackWidth.toInt())
                        copyInformation.soundManager.setViewSize(copyInformation.secondaryTrackWidth.toInt(), audio.soundHeight)
                        // The copy starts at the original's x, and the track end is that x plus
                        // the copy's width. For example, 400 + 250 gives 650.
                        audio.moveListener?.onTrackAdded(copyInformation, oldInformation.currentX)
                        audio.moveListener?.onTrackEndChanged((oldInformation.currentX + copyInformation.secondaryTrackWidth).toInt())
                        oldInformation.secondaryTrackIconView.select = true
                        // The copy is created hidden, and the original's icon stays selected.
                        copyInformation.soundManager.setViewVisible(false)
                        // Track time is reported only when currentOffset is past startOffset. For
                        // example, a currentX of 400, a startOffset of 200 and 50 pixels per
                        // second give a start of 4 seconds.
                        if (audio.currentOffset > (audio.startOffset)) audio.trackHost?.onTrackTimeChanged(((copyInformation.currentX - audio.startOffset) / audio.pixelsPerSecond), ((copyInformation.cutFrontDistance + copyInformation.defaultFrontDistance) / audio.pixelsPerSecond), ((copyInformation.secondaryTrackWidth - audio.minWidth) / audio.pixelsPerSecond), copyInformation.uuid, copyInformation.trackType)
                        // The copy takes the original's amplitude drawable instead of building its
                        // own.
                        copyInformation.soundManager.setAmplitudeDrawable(oldInformation.soundManager.amplitudeDrawable)
                        it.notifySaveOperating(uuid, 20)
                    }
                    3 -> {
                        val picture = it.pictureController
                        val oldInformation = it.mInformation
                        val trackInformations = it.trackInformations
                        val copyInformation: SecondaryTrackInformation = SecondaryTrackInformation().apply copy@{
                            trackType = 3
                            this.uuid = uuid
                            path = oldInformation.path
                            secondaryTrackIconView = SecondaryTrackIconView(picture.app, trackInformations.size, trackType, picture.clickPictureListener)
                            secondaryTrackIconView.secondaryTrackIconPath = path
                            picture.iconContainer.addView(secondaryTrackIconView)
                            soundManager = SoundAmplitudeView(picture.app, picture.soundParent, 3)
                            soundManager.apply {
                                onChangeVolumeListener = picture.volumeListener
                                onSecondaryViewListener = picture.pictureViewListener
                                setSecondaryPosition(trackInformations.size)
                                setSecondaryPicture(this@copy.path)
                            }
                            secondaryTrackWidth = oldInformation.secondaryTrackWidth
                            val second = (secondaryTrackWidth - picture.minWidth) / picture.pixelsPerSecond
                            soundManager.showTime(second)
                            position = trackInformations.size
                            soundManager.onClickSecondaryTrackListener = picture.clickPictureListener
                        }
                        trackInformations.add(copyInformation)
                        picture.setIconWidth(copyInformation.secondaryTrackIconView, copyInformation.secondaryTrackWidth.toInt())
                        copyInformation.soundManager.setViewSize(copyInformation.secondaryTrackWidth.toInt(), picture.soundHeight)
                        // Picture and text tracks take their start from the original view's x,
                        // while audio uses currentX.
                        picture.moveListener?.onTrackAdded(copyInformation, oldInformation.soundManager.rootView.x)
                        picture.moveListener?.onTrackEndChanged((oldInformation.soundManager.rootView.x + copyInformation.secondaryTrackWidth).toInt())
                        oldInformation.secondaryTrackIconView.select = true
                        copyInformation.soundManager.setViewVisible(false)
                        if (picture.currentOffset > (picture.startOffset)) picture.trackHost?.onTrackTimeChanged(0f, (copyInformation.soundManager.rootView.x - picture.startOffset) / picture.pixelsPerSecond, (copyInformation.secondaryTrackWidth - picture.minWidth) / picture.pixelsPerSecond, copyInformation.uuid, oldInformation.trackType, false)
                        it.notifySaveOperating(uuid, 48)
                    }
                    4 -> {
                        val textTrack = it.textController
                        val oldInformation = it.mInformation
                        val trackInformations = it.trackInformations
                        val copyInformation: SecondaryTrackInformation = SecondaryTrackInformation().apply {
                            trackType = 4
                            this.uuid = uuid
                            path = oldInformation.path
                            secondaryTrackIconView = SecondaryTrackIconView(textTrack.app, trackInformations.size, trackType, textTrack.onClickTextListener)
                            secondaryTrackIconView.secondaryTrackIconPath = path
                            textTrack.iconContainer.addView(secondaryTrackIconView)
                            soundManager = SoundAmplitudeView(textTrack.app, textTrack.soundContainer, 4)
                            soundManager.apply {
                                onChangeVolumeListener = textTrack.onChangeVolumeListener
                                onSecondaryViewListener = textTrack.onTextViewListener
                                setSecondaryPosition(trackInformations.size)
                            }
                            secondaryTrackWidth = oldInformation.secondaryTrackWidth
                            // Text tracks convert width to seconds with doubleMargin and
                            // volumeScale instead of minWidth and pixelsPerSecond.
                            val second = (secondaryTrackWidth - textTrack.doubleMargin) / textTrack.volumeScale
                            soundManager.showTime(second)
                            soundManager.textDesc = oldInformation.soundManager.textDesc
                            position = trackInformations.size
                            soundManager.onClickSecondaryTrackListener = textTrack.onClickTextListener
                        }
                        trackInformations.add(copyInformation)
                        textTrack.resizeIcon(copyInformation.secondaryTrackIconView, copyInformation.secondaryTrackWidth.toInt())
                        copyInformation.soundManager.setViewSize(copyInformation.secondaryTrackWidth.toInt(), textTrack.soundHeight)
                        textTrack.positionListener?.onTrackAdded(copyInformation, oldInformation.soundManager.rootView.x)
                        textTrack.positionListener?.onTrackEndChanged((oldInformation.soundManager.rootView.x + copyInformation.secondaryTrackWidth).toInt())
                        oldInformation.secondaryTrackIconView.select = true
                        copyInformation.soundManager.setViewVisible(false)
                        if (textTrack.currentX > (textTrack.initialX)) textTrack.trackListener?.onTrackTimeChanged(0f, (copyInformation.soundManager.rootView.x - textTrack.initialX)/ textTrack.volumeScale, (copyInformation.secondaryTrackWidth - textTrack.doubleMargin) / textTrack.volumeScale, copyInformation.uuid, oldInformation.trackType, false)
                        it.notifySaveOperating(uuid, 55)
                    }
                }
                it.relayoutTracks()
            }
        }
    }

    class ScrollState {
        /**
         * index starts at -1 and changed starts false.
         */
        var index = -1
        var changed = false
    }

    companion object
}
