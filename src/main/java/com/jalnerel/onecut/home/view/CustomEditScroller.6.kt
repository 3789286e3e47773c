package com.jalnerel.onecut.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation
import com.jalnerel.onecut.home.view.listener.EditScrollCallback
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.secondarytrack.SecondaryTrackManager
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackIconView
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView
import kotlin.math.abs

class CustomEditScroller @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : HorizontalScrollView(context, attrs, defStyleAttr, defStyleRes), View.OnTouchListener, TrackClickListener, EditScrollCallback, MainTrackView.TrackHost, SecondaryTrackManager.SecondaryTrackListener {

    private lateinit var mainTrack: MainTrackView

    private var density = 0f
    private var contentWidth = 0f
    private val initialWidth = 0
    private var endDistance = 0

    private var hoverIndex = 0
    private var mainTouchMode = 0

    private var cutting = false

    private var cutPosition = 0

    private var indexPending = 0

    private var secondaryTrack: SecondaryTrackManager? = null

    private var scrollOffset = 0

    class ScrollState {
        var index: Int = -1

        var changed = false
    }


    private var pendingCount = 0


    interface PositionListener {
        fun onPositionChanged(position: Int)
    }

    /**
     * Cuts the selected secondary track (audio, picture or text) at the current scroll position,
     * splitting it into two tracks; the new track gets the given uuid.
     */
    fun cutSecondaryTrack(uuid: String) {
        // Without a secondary track manager the call does nothing.
        secondaryTrack?.apply {
            // A negative or out-of-range currentSelectPosition does nothing: no cut, no save
            // notification and no relayout.
            if (currentSelectPosition >= 0 && currentSelectPosition < trackInformations.size) {
                currentInformation = trackInformations[currentSelectPosition]
                when (currentInformation.trackType) {
                    2 -> {
                        // A cut is made only when the scroll position lies more than handleWidth
                        // inside both edges of the selected track, so each half keeps at least a
                        // handle's width. Otherwise no track is added or changed.
                        audioController.run {
                            //if the current cutting position is included in the selected secondary track
                            if (currentOffset > currentInformation.soundManager.rootView.x + handleWidth
                                    && currentOffset < currentInformation.soundManager.rootView.x + currentInformation.secondaryTrackWidth - handleWidth
                            ) {
                                // pendingOffset is the cut's distance from the track's left edge
                                // plus one handle width. The original later keeps pendingOffset +
                                // handleWidth as its width.
                                pendingOffset = currentOffset - currentInformation.soundManager.rootView.x + handleWidth
                                StringBuilder("frontW: ").append(pendingOffset).append(" mCurrentScrollerDistance: ").append(currentOffset)
                                LogWriter.writeTagged("cutAudio")
                                // The given uuid goes only to the new copy; the original keeps its
                                // own uuid.
                                val informationCopy = SecondaryTrackInformation()
                                informationCopy.intactTime = currentInformation.intactTime
                                informationCopy.trackType = 2
                                informationCopy.uuid = uuid
                                // This is the cut's distance from the left edge (pendingOffset -
                                // handleWidth) plus the original's front distance and front trim.
                                // The copy's front distance therefore already contains the
                                // original's cutFrontDistance.
                                informationCopy.defaultFrontDistance =
                                    pendingOffset - handleWidth + currentInformation.defaultFrontDistance + currentInformation.cutFrontDistance
                                informationCopy.path = currentInformation.path
                                val secondaryTrackIconView =
                                    SecondaryTrackIconView(
                                        app,
                                        trackInformations.size,
                                        informationCopy.trackType,
                                        clickAudioListener
                                    )
                                informationCopy.secondaryTrackIconView = secondaryTrackIconView
                                iconContainer.addView(secondaryTrackIconView)
                                // The audio copy inherits the original's volume. The picture and
                                // text branches do not copy it.
                                informationCopy.volume = currentInformation.volume
                                val secondaryTrackView = SoundAmplitudeView(app, soundParent, 2)
                                informationCopy.soundManager = secondaryTrackView
                                secondaryTrackView.setOnChangeVolumeListener(volumeListener)
                                secondaryTrackView.setSecondaryPosition(trackInformations.size)
                                secondaryTrackView.setVolume2(informationCopy.volume)
                                secondaryTrackView.setOnSecondaryViewListener(audioViewListener)
                                informationCopy.secondaryTrackWidth = currentInformation.secondaryTrackWidth - pendingOffset + handleWidth
                                // Durations leave out minWidth before dividing by pixelsPerSecond.
                                // With width 200, minWidth 20 and 50 pixels per second, the shown
                                // time is 3.6.
                                secondaryTrackView.showTime((informationCopy.secondaryTrackWidth - minWidth) / pixelsPerSecond)
                                // The default width drops everything in front of the cut,
                                // including the original's front trim. Example: default 500,
                                // cutFront 40, pendingOffset 110 and handleWidth 10 give 500 - 150
                                // + 10 = 360.
                                informationCopy.defaultSecondaryTrackWidth = currentInformation.defaultSecondaryTrackWidth - (pendingOffset + currentInformation.cutFrontDistance) + handleWidth
                                // The waveform is sized to the whole clip (intactTime), not to the
                                // copy's width, and truncated to whole pixels. The translation set
                                // below picks the visible part.
                                secondaryTrackView.setAmplitudeWidth((informationCopy.intactTime * pixelsPerSecond).toInt())
                                informationCopy.position = trackInformations.size
                                secondaryTrackView.setOnClickSecondaryTrackListener(clickAudioListener)
                                // The copy's position, icon index and secondary position are all
                                // read from trackInformations.size before this add, so each equals
                                // the copy's index in the list. Moving the add earlier would shift
                                // them by one.
                                trackInformations.add(informationCopy)
                                // This shifts the copy's waveform left by the cut distance plus
                                // the size of the original's current shift, so the drawn
                                // amplitudes continue from the cut point. Because of abs, a
                                // positive translationX counts the same as a negative one.
                                informationCopy.mAmplitudeDefaultX =
                                    -(pendingOffset.toFloat() - handleWidth + abs(currentInformation.soundManager.amplitudeView.translationX))
                                secondaryTrackView.setAmplitudeTranslationX(informationCopy.mAmplitudeDefaultX)
                                setIconWidth(secondaryTrackIconView, informationCopy.secondaryTrackWidth.toInt())
                                secondaryTrackView.setLineAmplitudeLeft(
                                    informationCopy.secondaryTrackWidth.toInt(),
                                    soundHeight
                                )
                                moveListener?.onTrackAdded(informationCopy, currentOffset)
                                secondaryTrackView.setAmplitudeDrawable(currentInformation.soundManager.amplitudeDrawable)
                                // The copy is added deselected and hidden. currentSelectPosition
                                // is left pointing at the original.
                                informationCopy.secondaryTrackIconView.setSelect(false)
                                informationCopy.soundManager.setViewVisible(false)
                                trackHost?.notifyAudioTrackChanged(
                                    (informationCopy.currentX - startOffset) / pixelsPerSecond,
                                    informationCopy.defaultFrontDistance / pixelsPerSecond,
                                    (informationCopy.secondaryTrackWidth - minWidth) / pixelsPerSecond,
                                    informationCopy.uuid,
                                    informationCopy.trackType
                                )
                                StringBuilder("startTime: ").append(informationCopy.defaultFrontDistance / pixelsPerSecond)
                                    .append("  distance: ").append(informationCopy.defaultFrontDistance)
                                LogWriter.writeTagged("cutAudio")
                                // Only the audio branch clears fades, and only on the original.
                                // The copy never receives the original's fade settings, so after a
                                // cut neither half carries a fade.
                                if (currentInformation.fadeOutType != 0 || currentInformation.fadeInType != 0) {
                                    //cutting clears the fades of the original track
                                    currentInformation.fadeInType = 0
                                    currentInformation.fadeInTime = 0F
                                    currentInformation.fadeOutType = 0
                                    currentInformation.fadeOutTime = 0F
                                    // Passing the cleared type and a zero time redraws both ends
                                    // of the original without fades.
                                    currentInformation.soundManager.setLineAmplitudeRight(currentInformation.fadeOutType, currentInformation.fadeOutTime)
                                    currentInformation.soundManager.setLineAmplitudeLeft(currentInformation.fadeInType, currentInformation.fadeInTime)
                                }
                                // The original is shortened only after the copy is built, because
                                // the copy's widths, front distance and amplitude offset all read
                                // the original's unshrunk values. Example: x = 100, handleWidth =
                                // 10, width 300, cut at 200 gives pendingOffset 110. The copy gets
                                // 300 - 110 + 10 = 200 and the original 110 + 10 = 120, so
                                // together they span the old width plus one extra handle pair.
                                currentInformation.secondaryTrackWidth = pendingOffset + handleWidth
                                currentInformation.soundManager.showTime((currentInformation.secondaryTrackWidth - minWidth) / pixelsPerSecond)
                                // The original's default width becomes its new width plus its
                                // front trim, so the part after the cut no longer counts toward
                                // it.
                                currentInformation.defaultSecondaryTrackWidth = currentInformation.secondaryTrackWidth + currentInformation.cutFrontDistance
                                setIconWidth(
                                    currentInformation.secondaryTrackIconView,
                                    currentInformation.secondaryTrackWidth.toInt()
                                )
                                currentInformation.soundManager.setLineAmplitudeLeft(
                                    currentInformation.secondaryTrackWidth.toInt(),
                                    soundHeight
                                )
                                trackHost?.notifyAudioTrackChanged(
                                    (currentInformation.currentX - startOffset) / pixelsPerSecond,
                                    (currentInformation.defaultFrontDistance + currentInformation.cutFrontDistance) / pixelsPerSecond,
                                    (currentInformation.secondaryTrackWidth - minWidth) / pixelsPerSecond,
                                    currentInformation.uuid,
                                    currentInformation.trackType
                                )
                            }
                        }
                        // This runs whenever the selection is in range, even when the scroll
                        // position was outside the track and nothing was cut. It reports the
                        // original's uuid.
                        notifySaveOperating(currentInformation.uuid, 18)
                    }

                    3 -> {
                        pictureController.run {
                            if (currentOffset > currentInformation.soundManager.rootView.x + handleWidth && currentOffset < currentInformation.soundManager.rootView.x + currentInformation.secondaryTrackWidth - handleWidth) {
                                pendingOffset = currentOffset - currentInformation.soundManager.rootView.x + handleWidth
                                StringBuilder("frontW: ").append(pendingOffset).append(" mCurrentScrollerDistance: ").append(currentOffset)
                                LogWriter.writeTagged("cutAudio")
                                val informationCopy = SecondaryTrackInformation()
                                informationCopy.trackType = 3
                                informationCopy.uuid = uuid
                                informationCopy.path = currentInformation.path
                                val secondaryTrackIconView = SecondaryTrackIconView(app, trackInformations.size, informationCopy.trackType, clickPictureListener)
                                secondaryTrackIconView.setSecondaryTrackIconPath(informationCopy.path)
                                informationCopy.secondaryTrackIconView = secondaryTrackIconView
                                iconContainer.addView(secondaryTrackIconView)
                                val secondaryTrackView = SoundAmplitudeView(app, soundParent, 3)
                                informationCopy.soundManager = secondaryTrackView
                                secondaryTrackView.setOnChangeVolumeListener(volumeListener)
                                secondaryTrackView.setSecondaryPosition(trackInformations.size)
                                secondaryTrackView.setOnSecondaryViewListener(pictureViewListener)
                                secondaryTrackView.setSecondaryPicture(informationCopy.path)
                                informationCopy.secondaryTrackWidth = currentInformation.secondaryTrackWidth - pendingOffset + handleWidth
                                val duration = (informationCopy.secondaryTrackWidth - minWidth) / pixelsPerSecond
                                secondaryTrackView.showTime(duration)
                                informationCopy.position = trackInformations.size
                                secondaryTrackView.setOnClickSecondaryTrackListener(clickPictureListener)
                                trackInformations.add(informationCopy)
                                setIconWidth(secondaryTrackIconView, informationCopy.secondaryTrackWidth.toInt())
                                secondaryTrackView.setLineAmplitudeLeft(
                                    informationCopy.secondaryTrackWidth.toInt(),
                                    soundHeight
                                )
                                moveListener?.onTrackAdded(informationCopy, currentOffset)
                                informationCopy.secondaryTrackIconView.setSelect(false)
                                informationCopy.soundManager.setViewVisible(false)
                                // Picture tracks report 0 as the first value and take their start
                                // from the view's x as it stands after onTrackAdded, not from a
                                // stored front distance. Only the picture and text branches pass
                                // the false flag.
                                trackHost?.notifyAudioTrackChanged(
                                    0f,
                                    (informationCopy.soundManager.rootView.x - startOffset) / pixelsPerSecond,
                                    duration,
                                    informationCopy.uuid,
                                    informationCopy.trackType,
                                    false
                                )
                                // Unlike the audio branch, no default width or front distance is
                                // kept in step here; only the visible width, label, icon and
                                // outline change.
                                currentInformation.secondaryTrackWidth = pendingOffset + handleWidth
                                currentInformation.soundManager.showTime((currentInformation.secondaryTrackWidth - minWidth) / pixelsPerSecond)
                                setIconWidth(currentInformation.secondaryTrackIconView, currentInformation.secondaryTrackWidth.toInt())
                                currentInformation.soundManager.setLineAmplitudeLeft(
                                    currentInformation.secondaryTrackWidth.toInt(),
                                    soundHeight
                                )
                                trackHost?.notifyAudioTrackChanged(
                                    0f,
                                    (currentInformation.soundManager.rootView.x - startOffset) / pixelsPerSecond,
                                    (currentInformation.secondaryTrackWidth - minWidth) / pixelsPerSecond,
                                    currentInformation.uuid,
                                    currentInformation.trackType,
                                    false
                                )
                            }
                        }
                        notifySaveOperating(currentInformation.uuid, 41)
                    }

                    4 -> {
                        textController.run {
                            // This follows the same rules as the picture branch, using margin for
                            // the edge gap and doubleMargin and volumeScale for durations.
                            if (currentX > currentInformation.soundManager.rootView.x + margin && currentX < currentInformation.soundManager.rootView.x + currentInformation.secondaryTrackWidth - margin) {
                                scrollOffset = currentX - currentInformation.soundManager.rootView.x + margin
                                StringBuilder("frontW: ").append(scrollOffset).append(" mCurrentScrollerDistance: ").append(currentX)
                                LogWriter.writeTagged("cutAudio")
                                val informationCopy = SecondaryTrackInformation()
                                informationCopy.trackType = 4
                                informationCopy.uuid = uuid
                                informationCopy.path = currentInformation.path
                                val secondaryTrackIconView = SecondaryTrackIconView(app, trackInformations.size, informationCopy.trackType, onClickTextListener)
                                secondaryTrackIconView.setSecondaryTrackIconPath(informationCopy.path)
                                informationCopy.secondaryTrackIconView = secondaryTrackIconView
                                iconContainer.addView(secondaryTrackIconView)
                                val secondaryTrackView = SoundAmplitudeView(app, soundContainer, 4)
                                informationCopy.soundManager = secondaryTrackView
                                secondaryTrackView.setOnChangeVolumeListener(onChangeVolumeListener)
                                secondaryTrackView.setSecondaryPosition(trackInformations.size)
                                secondaryTrackView.setOnSecondaryViewListener(onTextViewListener)
                                informationCopy.secondaryTrackWidth = currentInformation.secondaryTrackWidth - scrollOffset + margin
                                // Example: width 200, doubleMargin 20 and volumeScale 50 give 3.6.
                                val duration = (informationCopy.secondaryTrackWidth - doubleMargin) / volumeScale
                                secondaryTrackView.showTime(duration)
                                secondaryTrackView.setTextDesc(currentInformation.soundManager.textDesc)
                                informationCopy.position = trackInformations.size
                                secondaryTrackView.setOnClickSecondaryTrackListener(onClickTextListener)
                                trackInformations.add(informationCopy)
                                resizeIcon(secondaryTrackIconView, informationCopy.secondaryTrackWidth.toInt())
                                secondaryTrackView.setLineAmplitudeLeft(
                                    informationCopy.secondaryTrackWidth.toInt(),
                                    soundHeight
                                )
                                positionListener?.onTrackAdded(informationCopy, currentX)
                                informationCopy.secondaryTrackIconView.setSelect(false)
                                informationCopy.soundManager.setViewVisible(false)
                                trackListener?.notifyAudioTrackChanged(
                                    0f,
                                    (informationCopy.soundManager.rootView.x - initialX) / volumeScale,
                                    duration,
                                    informationCopy.uuid,
                                    informationCopy.trackType,
                                    false
                                )
                                currentInformation.secondaryTrackWidth = scrollOffset + margin
                                currentInformation.soundManager.showTime((currentInformation.secondaryTrackWidth - doubleMargin) / volumeScale)
                                resizeIcon(currentInformation.secondaryTrackIconView, currentInformation.secondaryTrackWidth.toInt())
                                currentInformation.soundManager.setLineAmplitudeLeft(
                                    currentInformation.secondaryTrackWidth.toInt(),
                                    soundHeight
                                )
                                trackListener?.notifyAudioTrackChanged(
                                    0f,
                                    (currentInformation.soundManager.rootView.x - initialX) / volumeScale,
                                    (currentInformation.secondaryTrackWidth - doubleMargin) / volumeScale,
                                    currentInformation.uuid,
                                    currentInformation.trackType,
                                    false
                                )
                            }
                        }
                        notifySaveOperating(currentInformation.uuid, 54)
                    }
                }
                // This runs for any in-range selection, including a track type none of the
                // branches handles and a cut that was rejected.
                relayoutTracks()
            }
        }
    }

    companion object

}
