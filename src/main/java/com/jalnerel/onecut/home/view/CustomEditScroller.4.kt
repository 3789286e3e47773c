package com.jalnerel.onecut.home.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation
import com.jalnerel.onecut.home.view.listener.AudioTrackChangeListener
import com.jalnerel.onecut.home.view.listener.EditScrollCallback
import com.jalnerel.onecut.home.view.listener.OnSelectChangeListener
import com.jalnerel.onecut.home.view.listener.SoundAmplitudeListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.secondarytrack.SecondaryTrackManager
import com.jalnerel.onecut.home.view.secondarytrack.audio.AudioTrackManager
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackIconView
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView
import com.jalnerel.onecut.nativelib.media.MediaController

/**
 * This hosts the main track and the secondary tracks. It routes selection, volume and fade edits
 * by track type, with 0 and 1 for the main track and 2, 3 and 4 for secondary tracks.
 */
class CustomEditScroller(context: Context?) : HorizontalScrollView(context), View.OnTouchListener, TrackClickListener,
        EditScrollCallback, MainTrackView.TrackHost, SecondaryTrackManager.SecondaryTrackListener {
    @JvmField
    var scrollOffset: Int = 0

    @JvmField
    var distanceX: Float = 0f
    private var velocityTracker: VelocityTracker? = null

    // Touch state
    private var lastEvent: MotionEvent? = null

    @JvmField
    var hadMove: Boolean = false
    private var autoScrollEnabled = false

    // Container views
    private lateinit var mSecondaryTrackEditLayout: FrameLayout
    private lateinit var mSecondaryTrackTotalLayout: LinearLayout

    // Track views
    @JvmField
    var mainTrack: MainTrackView? = null

    @JvmField
    var secondaryTrack: SecondaryTrackManager? = null

    // Layout params
    private var layoutParams: ViewGroup.LayoutParams? = null

    @JvmField
    var contentWidth: Float = 0f

    @JvmField
    var scaleEnabled: Boolean = false
    private var positionListener: OnSelectChangeListener? = null
    private var soundAmplitudeListener: SoundAmplitudeListener? = null

    @JvmField
    var zoomProportion: Int = 0
    private var audioTrackChangeListener: AudioTrackChangeListener? = null

    @JvmField
    var endDistance: Int = 0

    @JvmField
    var itemSpan: Float = 0f
    /**
     * This is -1 while no edge is being cut. It holds the side passed to onTrackPositionChanged.
     */
    private var cutSide = -1

    // Primary / secondary timeline widths
    @JvmField
    val primaryItemWidth: Int
    private val collapsedSecondaryWidth: Int
    private val expandedSecondaryWidth: Int

    @JvmField
    var isCutting: Boolean = false

    // Selection / scroll state
    @JvmField
    var currentPosition: Int = 0

    @JvmField
    var mainTracked: Boolean = false

    @JvmField
    val initialOffset: Float
    private val mainScrollOffset: Int
    private val litePackNormalHeightPx: Int

    interface OnValueChangeListener {
        fun onValueChanged(value: Int)
    }

    class ScrollState {
        @JvmField
        internal var changed: Boolean = false

        @JvmField
        var index: Int = -1
    }

    companion object

    /**
     * Type 2 adds audio, 3 adds a picture and 4 adds text. Nothing happens without a
     * secondaryTrack, with isAdd false, or with an empty or null list.
     */
    fun addSecondaryTrack(
            audioTracks: List<MediaController.AudioTrack>?,
            pictureTracks: List<MediaController.PictureTrack>?,
            textTracks: List<MediaController.TextTrack>?,
            trackType: Int,
            isAdd: Boolean
    ) {
        val secondaryTrack = this.secondaryTrack ?: return
        when (trackType) {
            2 -> if (isAdd && audioTracks != null && audioTracks.isNotEmpty()) {
                // The first secondary track makes the secondary track area visible.
                if (secondaryTrack.mSecondaryTrackInformations.isEmpty()) {
                    secondaryTrack.trackListener?.onTracksAvailable(true)
                }
                val audioManager = secondaryTrack.audioTrackManager
                val informations = secondaryTrack.mSecondaryTrackInformations
                val information = SecondaryTrackInformation()
                // Only the last list element is used. For example, a timeEnd of 4500 gives an
                // intactTime of 4.5, which is multiplied by secondWidth below.
                information.intactTime = audioTracks[audioTracks.size - 1].timeEnd / 1000.0f
                // The position is read before the add below, so it equals the index this entry
                // gets in the list.
                information.position = informations.size
                information.trackType = 2
                information.uuid = audioTracks[audioTracks.size - 1].uuid
                information.path = audioTracks[audioTracks.size - 1].url
                val view = SecondaryTrackIconView(audioManager.context, information.position, information.trackType,
                        audioManager.clickListener)
                information.secondaryTrackIconView = view
                audioManager.iconLayout.addView(view)
                information.soundManager = SoundAmplitudeView(audioManager.context, audioManager.soundLayout, 2)
                information.soundManager.setOnChangeVolumeListener(audioManager.volumeListener)
                information.soundManager.setTrackPosition(information.position)
                information.soundManager.setOnSecondaryViewListener(audioManager.secondaryViewListener)
                // For example, an intactTime of 4.5 with secondWidth 100 and extraWidth 20 gives a
                // width of 470.
                information.secondaryTrackWidth = information.intactTime * audioManager.secondWidth + audioManager.extraWidth
                information.defaultSecondaryTrackWidth = information.secondaryTrackWidth
                // This undoes the width formula, so (470 - 20) / 100 gives back a duration of 4.5.
                information.soundManager.setDuration((information.secondaryTrackWidth - audioManager.extraWidth) / audioManager.secondWidth)
                information.soundManager.setAmplitudeWidth((information.intactTime * audioManager.secondWidth).toInt())
                information.soundManager.setOnClickSecondaryTrackListener(audioManager.clickListener)
                // The entry is added before the icon is sized and before the listeners run, so
                // they find it in the list.
                informations.add(information)
                audioManager.setIconWidth(view, information.defaultSecondaryTrackWidth.toInt())
                information.soundManager.setTrackSize(information.defaultSecondaryTrackWidth.toInt(), audioManager.trackHeight)
                audioManager.trackChangeListener?.addTrackInformation(information, audioManager.startOffset)
                audioManager.trackChangeListener?.updateTrackEnd((audioManager.startOffset + information.secondaryTrackWidth).toInt())
                val width = (information.secondaryTrackWidth - audioManager.extraWidth).toInt()
                // The amplitude request is capped at maxAmplitudeWidth. For example, a 450 px body
                // with a 300 px cap asks for 300 px, at the track height less 4 dp.
                val amplitudeWidth = if (width > audioManager.maxAmplitudeWidth) audioManager.maxAmplitudeWidth else width
                audioManager.soundAmplitudeListener?.requestAmplitude(information.path, amplitudeWidth,
                        audioManager.trackHeight - DensityUtils.dpToPx(audioManager.context, 4), information.uuid, false)
                audioManager.trackChangeListener?.onTrackAdded(information.trackType, information.position, information.uuid)
            }

            3 -> if (isAdd && pictureTracks != null && pictureTracks.isNotEmpty()) {
                if (secondaryTrack.mSecondaryTrackInformations.isEmpty()) {
                    secondaryTrack.trackListener?.onTracksAvailable(true)
                }
                val pictureManager = secondaryTrack.pictureTrackManager
                val informations = secondaryTrack.mSecondaryTrackInformations
                val information = SecondaryTrackInformation()
                information.position = informations.size
                information.trackType = 3
                information.uuid = pictureTracks[pictureTracks.size - 1].uuid
                information.path = pictureTracks[pictureTracks.size - 1].url
                val view = SecondaryTrackIconView(pictureManager.context, information.position, information.trackType,
                        pictureManager.clickListener)
                view.setSecondaryTrackIconPath(information.path)
                information.secondaryTrackIconView = view
                pictureManager.iconLayout.addView(view)
                information.soundManager = SoundAmplitudeView(pictureManager.context, pictureManager.soundLayout, 3)
                information.soundManager.setOnChangeVolumeListener(pictureManager.volumeListener)
                information.soundManager.setTrackPosition(information.position)
                information.soundManager.setOnSecondaryViewListener(pictureManager.secondaryViewListener)
                // The picture width is fixed at three secondWidth units plus extraWidth whatever
                // the content. For example, secondWidth 100 and extraWidth 20 give 320.
                information.secondaryTrackWidth = pictureManager.secondWidth * 3.0f + pictureManager.extraWidth
                // A picture shows its icon instead of a waveform, so no amplitude is requested.
                information.soundManager.hideSoundWave()
                information.soundManager.setIconPath(information.path)
                information.soundManager.setOnClickSecondaryTrackListener(pictureManager.clickListener)
                informations.add(information)
                pictureManager.setIconWidth(view, information.secondaryTrackWidth.toInt())
                information.soundManager.setTrackSize(information.secondaryTrackWidth.toInt(), pictureManager.trackHeight)
                pictureManager.trackChangeListener?.addTrackInformation(information, pictureManager.startOffset)
                pictureManager.trackChangeListener?.updateTrackEnd((pictureManager.startOffset + information.secondaryTrackWidth).toInt())
                pictureManager.trackChangeListener?.onTrackAdded(information.trackType, information.position, information.uuid)
            }

            4 -> if (isAdd && textTracks != null && textTracks.isNotEmpty()) {
                if (secondaryTrack.mSecondaryTrackInformations.isEmpty()) {
                    secondaryTrack.trackListener?.onTracksAvailable(true)
                }
                val textManager = secondaryTrack.textTrackManager
                val informations = secondaryTrack.mSecondaryTrackInformations
                val information = SecondaryTrackInformation()
                information.position = informations.size
                information.trackType = 4
                information.uuid = textTracks[textTracks.size - 1].uuid
                // For a text track, path holds the text content and is used as the icon source.
                information.path = textTracks[textTracks.size - 1].textContent
                val view = SecondaryTrackIconView(textManager.context, information.position, information.trackType,
                        textManager.clickListener)
                view.setSecondaryTrackIconPath(information.path)
                information.secondaryTrackIconView = view
                textManager.iconLayout.addView(view)
                information.soundManager = SoundAmplitudeView(textManager.context, textManager.soundLayout, 4)
                information.soundManager.setOnChangeVolumeListener(textManager.volumeListener)
                information.soundManager.setTrackPosition(information.position)
                information.soundManager.setOnSecondaryViewListener(textManager.secondaryViewListener)
                // The text width uses the same fixed three-unit width as a picture track.
                information.secondaryTrackWidth = textManager.secondWidth * 3.0f + textManager.extraWidth
                information.soundManager.hideSoundWave()
                information.soundManager.setIconPath(information.path)
                information.soundManager.setOnClickSecondaryTrackListener(textManager.clickListener)
                informations.add(information)
                textManager.setIconWidth(view, information.secondaryTrackWidth.toInt())
                information.soundManager.setTrackSize(information.secondaryTrackWidth.toInt(), textManager.trackHeight)
                textManager.trackChangeListener?.addTrackInformation(information, textManager.startOffset)
                textManager.trackChangeListener?.updateTrackEnd((textManager.startOffset + information.secondaryTrackWidth).toInt())
                textManager.trackChangeListener?.onTrackAdded(information.trackType, information.position, information.uuid)
            }

            else -> {}
        }
    }

    /**
     * isOriginal picks the main track clips. Otherwise only audio-type (2) secondary tracks are
     * matched. The first matching uuid gets the drawable, and no match leaves everything
     * unchanged.
     */
    fun setTrackAmplitude(drawable: Drawable, uuid: String, isOriginal: Boolean) {
        if (isOriginal) {
            if (mainTrack != null) {
                for (info in mainTrack!!.videoInformations) {
                    if (uuid == info.uuid) {
                        info.soundManager.amplitudeDrawable = drawable
                        break
                    }
                }
            }
        } else {
            if (secondaryTrack != null) {
                for (info in secondaryTrack!!.mSecondaryTrackInformations) {
                    if (uuid == info.uuid && info.trackType == 2) {
                        LogWriter.writeTagged("Amplitude")
                        info.soundManager.amplitudeDrawable = drawable
                        break
                    }
                }
            }
        }
    }

    fun setOnAudioTrackChangeListener(listener: AudioTrackChangeListener?) {
        audioTrackChangeListener = listener
    }

    override fun onTrackSelected(position: Int, uuid: String, filePath: String, fixedPosition: Int, selected: Boolean, startTime: Float) {
        "isSelect: $selected isAlreadySelected: false position: $fixedPosition"
        LogWriter.writeTagged("onSelectSecondaryTrack")
        if (selected) {
            setSecondaryLayoutHeight(expandedSecondaryWidth)
            endDistance = primaryItemWidth * 3
            // For example, a primaryItemWidth of 100 and an initialOffset of 50 give an itemSpan
            // of 350 when selected and 250 when not.
            itemSpan = endDistance + initialOffset
            // Selecting a secondary track drops the main track selection after a move, or when the
            // main track was selected.
            if (hadMove || mainTracked) {
                mainTrack?.cancelSelect()
            }
        } else {
            setSecondaryLayoutHeight(collapsedSecondaryWidth)
            endDistance = primaryItemWidth * 2
            itemSpan = endDistance + initialOffset
        }
        // This is compared before currentPosition and scaleEnabled are updated below. The listener
        // fires only when the selection state or the selected position changes.
        if (selected != scaleEnabled || currentPosition != fixedPosition) {
            positionListener?.onPositionChanged(position, uuid, filePath, selected, startTime)
        }
        currentPosition = fixedPosition
        scaleEnabled = selected
    }

    /**
     * With tracks present, the secondary area is shown collapsed. Without tracks, it is hidden and
     * the placeholder shrinks to the collapsed size.
     */
    override fun onTracksAvailable(hasTrack: Boolean) {
        "isadd: $hasTrack"
        LogWriter.writeTagged("setAudioTrack")
        if (hasTrack) {
            setPlaceholderViewHeight(litePackNormalHeightPx)
            mSecondaryTrackTotalLayout.visibility = VISIBLE
            setSecondaryLayoutHeight(collapsedSecondaryWidth)
        } else {
            setPlaceholderViewHeight(collapsedSecondaryWidth)
            mSecondaryTrackTotalLayout.visibility = GONE
        }
    }

    /**
     * This starts an edge cut on a secondary track. Auto scroll stays off until
     * onSecondaryTrackCleared.
     */
    override fun onTrackPositionChanged(trackType: Int, position: Int, side: Int) {
        "type: $trackType position: $position isLeftOrRight: $side"
        LogWriter.writeTagged("onStartCutSecondaryTrack")
        currentPosition = position
        cutSide = side
        autoScrollEnabled = false
        isCutting = false
        // The tracker must exist here, because the double-bang throws otherwise. It is cleared and
        // seeded with the last touch event so that velocity starts from the current touch.
        velocityTracker!!.clear()
        val event = lastEvent
        if (event != null) {
            velocityTracker!!.addMovement(event)
        }
    }

    /**
     * A cutSide of -1 means no edge is being cut. Auto scroll is turned back on here.
     */
    override fun onSecondaryTrackCleared() {
        cutSide = -1
        autoScrollEnabled = true
    }

    fun setOnSoundAmplitudeListener(listener: SoundAmplitudeListener?) {
        soundAmplitudeListener = listener
    }

    fun setTrackVolume(volume: Float, trackType: Int, save: Boolean) {
        when (trackType) {
            0, 1 -> {
                // An out-of-range or negative selected index returns without any change.
                if (mainTrack == null || mainTrack!!.selectedVideoIndex < 0 || mainTrack!!.selectedVideoIndex >= mainTrack!!.videoInformations.size) return
                // This flag is set even when save is false.
                mainTrack!!.isTrackVolumeChanged = true
                val information = mainTrack!!.videoInformations[mainTrack!!.selectedVideoIndex]
                // Only a save writes the volume to the clip information. The amplitude view is
                // updated either way.
                if (save) {
                    information.setVolume(volume)
                }
                information.soundManager.setVolume2(volume)
            }

            // Audio, picture and text tracks all go through AudioTrackManager with the selected
            // secondary position. A selection out of range does nothing.
            2, 3, 4 -> if (secondaryTrack != null && secondaryTrack!!.mCurrentSelectPosition >= 0 && secondaryTrack!!.mCurrentSelectPosition <
                    secondaryTrack!!.mSecondaryTrackInformations.size
            ) {
                secondaryTrack!!.hasReplacedAudio = true
                AudioTrackManager.applyVolume(
                        secondaryTrack!!.mSecondaryTrackInformations[secondaryTrack!!.mCurrentSelectPosition], volume, save
                )
            }

            else -> {}
        }
    }

    /**
     * Type 1 marks fade-in. Without save, only the amplitude view preview line changes.
     */
    fun setTrackFadeIn(fadeInTime: Float, trackType: Int, save: Boolean) {
        when (trackType) {
            0, 1 -> {
                if (mainTrack == null || mainTrack!!.selectedVideoIndex < 0 || mainTrack!!.selectedVideoIndex >= mainTrack!!.videoInformations.size) return
                mainTrack!!.isTrackVolumeChanged = true
                val information = mainTrack!!.videoInformations[mainTrack!!.selectedVideoIndex]
                if (save) {
                    information.setFadeInType(1)
                    information.setFadeInTime(fadeInTime)
                } else {
                    information.soundManager.setLineAmplitudeLeft(1, fadeInTime)
                }
            }

            2, 3, 4 -> if (secondaryTrack != null && secondaryTrack!!.mCurrentSelectPosition >= 0 && secondaryTrack!!.mCurrentSelectPosition <
                    secondaryTrack!!.mSecondaryTrackInformations.size
            ) {
                secondaryTrack!!.hasReplacedAudio = true
                AudioTrackManager.applyFadeIn(
                        secondaryTrack!!.mSecondaryTrackInformations[secondaryTrack!!.mCurrentSelectPosition], 1, fadeInTime, save
                )
            }

            else -> {}
        }
    }

    /**
     * Type 2 marks fade-out. Without save, only the amplitude view preview line changes.
     */
    fun setTrackFadeOut(fadeOutTime: Float, trackType: Int, save: Boolean) {
        when (trackType) {
            0, 1 -> {
                if (mainTrack == null || mainTrack!!.selectedVideoIndex < 0 || mainTrack!!.selectedVideoIndex >= mainTrack!!.videoInformations.size) return
                mainTrack!!.isTrackVolumeChanged = true
                val information = mainTrack!!.videoInformations[mainTrack!!.selectedVideoIndex]
                if (save) {
                    information.setFadeOutType(2)
                    information.setFadeOutTime(fadeOutTime)
                } else {
                    information.soundManager.setLineAmplitudeRight(2, fadeOutTime)
                }
            }

            2, 3, 4 -> if (secondaryTrack != null && secondaryTrack!!.mCurrentSelectPosition >= 0 &&
                    secondaryTrack!!.mCurrentSelectPosition < secondaryTrack!!.mSecondaryTrackInformations.size
            ) {

                secondaryTrack!!.hasReplacedAudio = true
                AudioTrackManager.applyFadeOut(
                        secondaryTrack!!.mSecondaryTrackInformations[secondaryTrack!!.mCurrentSelectPosition], 2, fadeOutTime, save
                )
            }

            else -> {}
        }
    }

    /**
     * Width is always WRAP_CONTENT. New params are made when the view has none, and reassigning
     * them makes the view lay out again.
     */
    private fun setSecondaryLayoutHeight(height: Int) {
        layoutParams = mSecondaryTrackEditLayout.layoutParams
        val params = layoutParams
        if (params == null) {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    height
            )
        } else {
            params.height = height
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT
        }
        mSecondaryTrackEditLayout.layoutParams = layoutParams
    }

    /**
     * The main track offset is scrollOffset less mainScrollOffset, floored at 0. For example, 120
     * and 80 give 40, and 50 and 80 give 0.
     */
    fun syncMainTrackScroll() {
        val offset = scrollOffset
        val start = mainScrollOffset
        if (offset >= start) {
            mainTrack?.updateScrollOffset(offset - start)
            return
        }
        mainTrack?.updateScrollOffset(0)
    }

}
