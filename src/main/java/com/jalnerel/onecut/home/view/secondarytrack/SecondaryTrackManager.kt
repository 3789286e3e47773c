package com.jalnerel.onecut.home.view.secondarytrack

import android.view.ViewGroup
import android.widget.FrameLayout
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.home.view.listener.AudioTrackChangeListener
import com.jalnerel.onecut.home.view.listener.OnSaveOperatingDataListener
import com.jalnerel.onecut.home.view.listener.OnSelectChangeListener
import com.jalnerel.onecut.home.view.listener.SoundAmplitudeListener
import com.jalnerel.onecut.home.view.listener.TrackChangeListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation
import com.jalnerel.onecut.home.view.secondarytrack.audio.AudioTrackManager
import com.jalnerel.onecut.home.view.secondarytrack.layout.SecondaryTrackLayout
import com.jalnerel.onecut.home.view.secondarytrack.picture.PictureTrackManager
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackView
import com.jalnerel.onecut.home.view.sound.SoundLineView
import com.picas.onecut.R

/**
 * Manages the secondary tracks (audio, picture and text) of the editor.
 */
class SecondaryTrackManager(container: FrameLayout, val listener: SecondaryTrackListener?, private val changeListener: AudioTrackChangeListener?, private val onScrollListener: SoundAmplitudeListener?) :
    TrackChangeListener, SecondaryTrackView.OnSecondaryViewListener, SoundLineView.OnChangeVolumeListener {

    private val context = OneCut.getInstance()
    private val screenWidth = DensityUtils.getScreenSize(context).x // The width of screen.

    val contentWidthDefault = DensityUtils.dpToPx(context, 1500)

    private val paddingSize = DensityUtils.dpToPx(context, 24)
    private val allPaddingSize = paddingSize * 2

    var contentWidth = 0

    lateinit var currentInformation: SecondaryTrackInformation

    // Whether volume and fades are re-applied when the selected track is deselected.
    var needRehandleFade = false

    // Container of secondary track's icon.
    val iconLayout: FrameLayout = container.findViewById(R.id.jl)

    // Container of secondary track.
    val trackLayout: FrameLayout = container.findViewById(R.id.jm)

    // The information of a secondary track.
    val trackInformations = ArrayList<SecondaryTrackInformation>()

    /*
       Controller，manage secondary track of different track type.
     */
    // Controller for audio secondary track.
    val audioController = AudioTrackManager(trackLayout, iconLayout, changeListener, onScrollListener, this)
    // Controller for picture secondary track.
    val pictureController = PictureTrackManager(trackLayout, iconLayout, changeListener, this)
    // Controller for text secondary track.
    val textController = SecondaryTrackLayout(trackLayout, iconLayout, changeListener, this)

    var zoomProportion = 30

    /**
     * Scale for turning x distances into time, shared by all three controllers and restored by
     * reset(). For example, with contentWidthDefault at 3000 px and zoomProportion 30 this is 100
     * px per second.
     */
    var pixelsPerSecond = contentWidthDefault.toFloat() / zoomProportion

    var zoomFactor = 0f

    /**
     * An x equal to leftOffset maps to time 0. For example, a 1080 px screen with 48 px padding
     * gives 492.
     */
    private var leftOffset = screenWidth / 2f - paddingSize // Distance to view left edge.

    private var scrollOffset = leftOffset // Current x where video preview(scrolled view) should be.

    var currentSelectPosition = -1 // Current position of selected track.

    private var selectedStartX = -1f

    private var currentX = 0f

    private var layoutParams: ViewGroup.LayoutParams? = null // Layout parameters for secondary track container.

    private var operatingListener: OnSaveOperatingDataListener? = null

    private var selectListener: OnSelectChangeListener? = null

    init {
        // All controllers must use the same scale as this class. reset() repeats these
        // assignments.
        audioController.pixelsPerSecond = pixelsPerSecond
        audioController.setOnAudioViewListener(this)
        audioController.setOnChangeVolumeListener(this)

        pictureController.pixelsPerSecond = pixelsPerSecond
        pictureController.setOnPictureViewListener(this)
        pictureController.setOnChangeVolumeListener(this)

        textController.volumeScale = pixelsPerSecond
        textController.setOnTextViewListener(this)
        textController.setOnChangeVolumeListener(this)

        // Places the track rows below the icon row.
        trackLayout.y = DensityUtils.dpToPx(context, 64f).toFloat()
    }

    /**
     * Sets the click listener on the audio, picture and text track controllers.
     */
    fun setOnClickSecondaryTrack(listener: TrackClickListener) {
        audioController.setOnClickAudioListener(listener)
        pictureController.setOnClickPictureListener(listener)
        textController.setOnClickTextListener(listener)
    }

    fun moveAudioPosition(position: Int, moveLength: Int) {
        LogWriter.writeTagged( "moveAudioPosition")
        if (position in trackInformations.indices) {
            LogWriter.writeTagged( "moveAudioPosition")
            currentX = trackInformations[position].currentX + moveLength.toFloat()

            // A track can't be moved left of x 0.
            if (currentX < 0) {
                currentX = 0f
            }

            changeSecondaryViewX(position, currentX)

            contentWidth = 0
            for (trackInformation in trackInformations) {
                // The new content width is the rightmost track edge, which is currentX plus the
                // track width.
                val trackWidth = (trackInformation.currentX + trackInformation.secondaryTrackWidth).toInt()
                if (trackWidth > contentWidth) {
                    contentWidth = trackWidth
                }
            }
            val maxTrackWidth = contentWidth
            if (maxTrackWidth > 0) {
                // Reset first so the width may also shrink.
                contentWidth = 0
                // Also notifies the scroll and width listeners when the width changes.
                updateTrackWidth(maxTrackWidth)
            }
            relayoutTracks()
        }
    }

    fun notifyTrackPosition(position: Int) {
        if (position in trackInformations.indices) {
            val information = trackInformations[position]
            // Audio track.
            if (information.trackType == 2) {
                // Audio times are measured from leftOffset. For example, with currentX at
                // leftOffset + 500 and 100 px per unit, the start is 5. The duration excludes the
                // padding on both sides.
                changeListener?.notifyAudioTrackChanged((information.currentX - leftOffset) / pixelsPerSecond,
                        (information.defaultFrontDistance + information.cutFrontDistance) / pixelsPerSecond,
                        (information.secondaryTrackWidth - allPaddingSize) / pixelsPerSecond,
                        information.uuid, information.trackType, false)
            } else {
                // Non-audio tracks pass 0 as the first value and their start time as the second.
                changeListener?.notifyAudioTrackChanged(0F, (information.currentX - leftOffset) / pixelsPerSecond,
                        (information.secondaryTrackWidth - allPaddingSize) / pixelsPerSecond, information.uuid, information.trackType, false)
            }
        }
    }

    /**
     * Set specify secondary track to select state.
     * @param position The position of the specify secondary track.
     * @param change Whether to notify change.
     */
    fun selectTrack(position: Int, change: Boolean) {
        if (position in trackInformations.indices) {
            // Only one track is selected at a time. deselectTrack() uses currentSelectPosition, so
            // it has to run before that is overwritten.
            if (currentSelectPosition != -1) {
                // Deselect current select track before select new track.
                deselectTrack()
            }
            // Change secondary track and sound view's unselected status to selected.
            trackInformations[position].secondaryTrackIconView.setSelect(true)
            trackInformations[position].soundManager.setViewVisible(true)

            // The duration is the track width without the padding, converted with pixelsPerSecond.
            listener?.onTrackSelected(trackInformations[position].trackType, trackInformations[position].path,
                    trackInformations[position].uuid, position, true,
                    (trackInformations[position].secondaryTrackWidth - allPaddingSize) / pixelsPerSecond)

            // Record select position.
            currentSelectPosition = position
            // With change false, relayout is left to the caller; onTrackMoved relayouts after
            // selecting.
            if (change) {
                relayoutTracks()
            }
        }
    }

    /**
     * Deselect current select track.
     */
    fun deselectTrack() {
        // Does nothing when no track is selected.
        if (currentSelectPosition in trackInformations.indices) {
            LogWriter.writeTagged( "youAudioZoom")
            // Change secondary track and sound view's selected status to unselected.
            trackInformations[currentSelectPosition].soundManager.setViewVisible(false)
            trackInformations[currentSelectPosition].secondaryTrackIconView.setSelect(false)

            // This is a one-shot flag, cleared before volume and fades are applied again.
            if (needRehandleFade) {
                needRehandleFade = false
                AudioTrackManager.applyVolume(trackInformations[currentSelectPosition], trackInformations[currentSelectPosition].volume, false)
                AudioTrackManager.applyFadeIn(trackInformations[currentSelectPosition],
                        trackInformations[currentSelectPosition].fadeInType, trackInformations[currentSelectPosition].fadeInTime, false)
                AudioTrackManager.applyFadeOut(trackInformations[currentSelectPosition],
                        trackInformations[currentSelectPosition].fadeOutType, trackInformations[currentSelectPosition].fadeOutTime, false)
            }
            // Deselection is reported with an empty path, position -1 and duration -1.
            listener?.onTrackSelected(trackInformations[currentSelectPosition].trackType, "",
                    trackInformations[currentSelectPosition].uuid, -1, false, -1f)

            // Reset select position to default value.
            currentSelectPosition = -1
            selectedStartX = -1f
        }
    }

    fun updateContentWidth() {
        var maxTrackWidth = 0f
        for (trackInformation in trackInformations) {
            val trackWidth = trackInformation.currentX + trackInformation.secondaryTrackWidth
            if (trackWidth > maxTrackWidth) {
                maxTrackWidth = trackWidth
            }
        }
        val newWidth = maxTrackWidth.toInt()

        // Layout is updated only when the rightmost edge has changed. contentWidth is reset to 0
        // so the width can shrink as well as grow.
        if (contentWidth != newWidth) {
            contentWidth = 0
            updateTrackWidth(newWidth)
        }
    }

    fun notifySaveOperating(uuid: String, type: Int) {
        operatingListener?.onSaveOperatingData(uuid, type)
    }

    val videoPositionLayoutWidth: Int
        get() = if (trackInformations.isEmpty()) {
            // The value is 0 when there are no tracks; otherwise it is the content width minus
            // leftOffset and both paddings.
            0
        } else (contentWidth - leftOffset - allPaddingSize).toInt()

    override fun updateTrackWidth(width: Int, skipScrollNotify: Boolean) {
        // The width only grows, except when there are no tracks. To let it shrink, callers reset
        // contentWidth to 0 first.
        if (contentWidth < width || trackInformations.isEmpty()) {
            contentWidth = width
            layoutParams = iconLayout.layoutParams
            layoutParams?.let {
                it.width = width
                iconLayout.layoutParams = it
            }

            layoutParams = trackLayout.layoutParams
            layoutParams?.let {
                it.width = width
                trackLayout.layoutParams = it
            }

            // The scroll listener is skipped when skipScrollNotify is set; the width listener is
            // always told.
            if (!skipScrollNotify) {
                onScrollListener?.updateTotalWidth(videoPositionLayoutWidth, zoomProportion, false)
            }
            listener?.setVideoPositionLayoutWidth(videoPositionLayoutWidth)
        }
    }

    override fun onTrackMoved(trackType: Int, position: Int, uuid: String) {

        for ((index, information) in trackInformations.withIndex()) {
            if (index != position) {
                continue
            }
            selectTrack(index, false)
            // The audio change is reported only when the view is scrolled past leftOffset.
            if (scrollOffset > leftOffset && information.trackType == 2) {
                changeListener?.notifyAudioTrackChanged((information.currentX - leftOffset) / pixelsPerSecond,
                        (information.defaultFrontDistance + information.cutFrontDistance) / pixelsPerSecond,
                        (information.secondaryTrackWidth - allPaddingSize) / pixelsPerSecond,
                        uuid, trackType, false)
            }
            break
        }
        relayoutTracks()
        // Operation code of the move, per track type (audio, picture, text).
        when (trackInformations[position].trackType) {
            2 -> notifySaveOperating(uuid, 7)
            3 -> notifySaveOperating(uuid, 39)
            4 -> notifySaveOperating(uuid, 52)
        }
    }

    /**
     * Callback of secondary track position changes.
     */
    override fun onTrackXChanged(information: SecondaryTrackInformation, currentX: Float) {
        "x: $currentX"
        LogWriter.writeTagged( "onChangeSecondaryViewX")
        changeSecondaryViewX(information, currentX)
    }

    override fun onTrackDeleted(trackPosition: Int) {
        // Only the selected track's deletion clears the selection.
        if (trackPosition == currentSelectPosition) {
            deselectTrack()
        }
    }

    /**
     * Set operating save listener.
     */
    fun setOnSaveOperatingDataListener(listener: OnSaveOperatingDataListener) {
        operatingListener = listener
    }

    /**
     * Forwards the click to the track listener.
     */
    override fun onHandleClick(position: Int, trackType: Int) {
        // Passes the stored type of the track together with the type given by the click. There is
        // no range check here.
        listener?.onTrackPositionChanged(trackInformations[position].trackType, position, trackType)
    }

    /**
     * Resizes the secondary track at the given position.
     */
    fun updateTrackParam(trackPosition: Int, zoom: Int, magnification: Int) {
        if (trackPosition in trackInformations.indices) {
            currentInformation = trackInformations[trackPosition]
            when (currentInformation.trackType) {
                2 -> audioController.resizeTrack(currentInformation, zoom, magnification.toFloat())
                3 -> pictureController.resizeTrack(currentInformation, zoom, magnification.toFloat())
                4 -> textController.shrinkTrack(currentInformation, zoom, magnification.toFloat())
            }
            relayoutTracks()
        }
    }

    // Loads the given secondary tracks.
    fun loadTracks(informationList: ArrayList<SecondaryTrackInformation>) {
        LogWriter.writeTagged("loadSecondaryTrack")
        // Any earlier selection is dropped, because the positions refer to the old list.
        currentSelectPosition = -1
        // The content width is recalculated while the tracks are added.
        contentWidth = 0

        // Replaces the list and clears both containers before the controllers add views again for
        // each track.
        trackInformations.clear()
        trackInformations.addAll(informationList)
        iconLayout.removeAllViews()
        trackLayout.removeAllViews()
        for ((index, information) in trackInformations.withIndex()) {
            currentInformation = information
            "trackType: ${currentInformation.trackType}"
            LogWriter.writeTagged("loadSecondaryTrack")
            when (currentInformation.trackType) {
                2 -> audioController.addTrack(currentInformation, index)
                3 -> pictureController.addTrack(currentInformation, index)
                4 -> textController.addTrack(currentInformation, index)
            }
        }
        if (trackInformations.isNotEmpty()) {
            listener?.onTracksAvailable(true)
        }
        // With an empty list, updateTrackWidth sets the width even though 0 is not larger, so the
        // layouts shrink to 0.
        if (trackInformations.isEmpty()) {
            updateTrackWidth(0)
        }

        relayoutTracks()
    }

    /**
     * Remove all tracks.
     */
    fun reset() {
        // Restores the default zoom and scale and pushes the scale to every controller, so they
        // stay in sync with the conversions used here.
        currentSelectPosition = -1

        zoomProportion = 30
        pixelsPerSecond = contentWidthDefault.toFloat() / zoomProportion
        contentWidth = 0

        audioController.pixelsPerSecond = pixelsPerSecond
        pictureController.pixelsPerSecond = pixelsPerSecond
        textController.volumeScale = pixelsPerSecond

        trackInformations.clear()
        iconLayout.removeAllViews()
        trackLayout.removeAllViews()

        // The list is empty at this point, so the width is forced to 0.
        updateTrackWidth(0)
    }

    private fun changeSecondaryViewX(information: SecondaryTrackInformation, x: Float) {
        information.currentX = x
        information.secondaryTrackIconView.translationX = x
        information.soundManager.rootView.translationX = x
    }

    private fun changeSecondaryViewX(position: Int, x: Float) {
        if (position in trackInformations.indices) {
            trackInformations[position].currentX = x
            trackInformations[position].secondaryTrackIconView.translationX = x
            trackInformations[position].soundManager.rootView.translationX = x
        }
    }

    /**
     * Adjust the hierarchical relationship between various secondary track.
     */
    fun relayoutTracks() {
        val operationInformations: ArrayList<SecondaryTrackInformation?> = ArrayList()
        // Add secondary track's informations to operationInformations.
        operationInformations.addAll(trackInformations)
        // The tracks grouped by icon position.
        val resultInformations = ArrayList<ArrayList<SecondaryTrackInformation>>()
        for (i in operationInformations.indices) {
            val information = operationInformations[i] ?: continue
            "uuid: ${information.uuid}"
            LogWriter.writeTagged("setCurrentViewLevel")
            val x = information.secondaryTrackIconView.x + information.secondaryTrackIconView.getCurrentLeftDistance()
            // Group the tracks whose icons lie within 1px of this one; grouped ones are replaced by null.
            val operations = ArrayList<SecondaryTrackInformation>()
            operations.add(information)
            for (j in i + 1 until operationInformations.size) {
                operationInformations[j] ?: continue
                val information2 = operationInformations[j]
                val x2 = information2!!.secondaryTrackIconView.x + information2.secondaryTrackIconView.getCurrentLeftDistance()
                // Icons whose x lies within 1 px of this one join its group. The matched slot is
                // swapped for null rather than removed, so the list keeps its size and the indices
                // of both loops stay valid; null slots are skipped later.
                if (x in (x2 - 1)..(x2 + 1)) {
                    "uuid2222: ${information2.uuid}"
                    LogWriter.writeTagged("setCurrentViewLevel")
                    operations.add(information2)
                    operationInformations.removeAt(j)
                    operationInformations.add(j, null)
                }
            }
            resultInformations.add(operations)
        }
        // The groups that need to be ordered.
        val arrayLists = ArrayList<List<SecondaryTrackInformation>>()
        for (list in resultInformations) {
            if (list.size > 1) {
                // Use the index value on the iconLayout as a parameter for rearrangement.
                val sortList = list.sortedWith(Comparator { o1: SecondaryTrackInformation?, o2: SecondaryTrackInformation? -> (iconLayout.indexOfChild(o2!!.secondaryTrackIconView)).compareTo(iconLayout.indexOfChild(o1!!.secondaryTrackIconView)) })
                arrayLists.add(sortList)
            } else if (list.isNotEmpty()) {
                // A single track gets level 0.
                list[0].secondaryTrackIconView.setCurrentViewLevel(0)
            }
        }
        // Levels follow the sorted order and are capped at 2.
        for (list in arrayLists) {
            for (i in list.indices) {
                "uuid: ${list[i].uuid}"
                LogWriter.writeTagged("setCurrentViewLevel")
                // Levels follow the sorted order and are capped at 2. For example, four
                // overlapping icons get levels 0, 1, 2, 2.
                if (i <= 2) {
                    list[i].secondaryTrackIconView.setCurrentViewLevel(i)
                } else {
                    list[i].secondaryTrackIconView.setCurrentViewLevel(2)
                }
            }
        }
    }

    /**
     * Adjust the abscissa offset of second - level track.
     */
    fun setScrollOffset(scrollX: Int) {
        // The controllers get the absolute x, which is leftOffset plus the scroll.
        val scrolledWidth = (leftOffset + scrollX).toFloat()
        scrollOffset = scrolledWidth

        audioController.currentOffset = scrolledWidth
        pictureController.currentOffset = scrolledWidth
        textController.currentX = scrolledWidth

        // Leftmost boundary coordinates for updating the icon of translucent components.
        for (informationItem in trackInformations) {
            // The coordinate of the left boundary of the relative secondary icon in the secondary screen.
            // This calculation needs to calculate the offset after translation.
            var currentLeftDistance = scrollX - informationItem.secondaryTrackIconView.translationX
            if (currentLeftDistance < 0) {
                currentLeftDistance = 0f
            }
            informationItem.secondaryTrackIconView.setCurrentLeftDistance(currentLeftDistance)
        }
        relayoutTracks()
    }

    override fun onVolumeChangeFinished(volume: Float) {
        // Only a valid selection stores the volume and reports it.
        if (currentSelectPosition in trackInformations.indices) {
            trackInformations[currentSelectPosition].volume = volume
            selectListener?.onVolumeChanged(trackInformations[currentSelectPosition].uuid,
                    trackInformations[currentSelectPosition].trackType, volume)
        }
    }

    fun setOnSelectChangeListener(listener: OnSelectChangeListener) {
        selectListener = listener
    }

    /**
     * The callback of various operation secondary track position.
     */
    interface SecondaryTrackListener {

        fun setVideoPositionLayoutWidth(width: Int)

        fun onTracksAvailable(isAvailable: Boolean)

        fun onTrackCleared()

        fun onTrackSelected(trackType: Int, path: String, uuid: String, position: Int, selected: Boolean, duration: Float)

        fun onTrackPositionChanged(trackType: Int, position: Int, buttonType: Int)

    }

}
