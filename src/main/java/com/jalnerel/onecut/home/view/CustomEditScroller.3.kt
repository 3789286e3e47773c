package com.jalnerel.onecut.home.view

import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.HorizontalScrollView
import com.jalnerel.onecut.home.view.a.TrackClickListener
import com.jalnerel.onecut.home.view.a.EditScrollCallback
import com.jalnerel.onecut.home.view.a.OnSelectChangeListener
import com.jalnerel.onecut.home.view.information.MainTrackInformation
import com.jalnerel.onecut.home.view.information.TotalInformation
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.maintrack.video.ThumbnailView
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView
import com.jalnerel.onecut.home.view.secondarytrack.SecondaryTrackManager
import com.jalnerel.onecut.nativelib.media.MediaController
import com.syretor.android.framework.util2.LogWriter

/**
 * A horizontal scroller hosting the main and secondary tracks. It relays their selection, seek and
 * drag callbacks to positionListener.
 */
class CustomEditScroller(context: Context) : HorizontalScrollView(context), View.OnTouchListener,
    TrackClickListener, EditScrollCallback, MainTrackView.TrackHost, SecondaryTrackManager.SecondaryTrackListener {
    /** Drag initial to ensure no scrolling */
    private var lastEvent: MotionEvent? = null

    var scrollOffset: Int = 0

    private var positionListener: OnSelectChangeListener? = null

    var baseOffset: Float = 0f

    var isSeek: Boolean = false
    var isVideoSlice: Boolean = false

    var mainTrack: MainTrackView? = null

    var secondaryTrack: SecondaryTrackManager? = null

    var scaleEnabled: Boolean = false
    var trackStopped: Boolean = false

    var moveX: Float = 0f

    private val snapPoints: ArrayList<Int>

    private var autoScrollEnabled: Boolean = false

    private lateinit var velocityTracker: VelocityTracker

    private val halfScreenWidth: Int

    val itemSpan: Float

    var currentScale: Float = 0f

    var fromIndex = 0
    var mAboveSubject = 0
    var mSelectVideoPassage = 0

    // Horizontal position of the touch on screen
    private var touchScreenX = 0

    private var mRefreshTexts: String? = null

    interface OnScrollPositionListener {
        fun onScrollPosition(position: Int)
    }

    class ScrollState {
        var change: Boolean = false
        var index: Int = -1
    }

    companion object

    /**
     * Only acts when isAdd is set and tracks exist. durations must be non-empty, because its first
     * and last elements are read. The new clip is appended as the last item.
     */
    fun setVideoDuration(durations: LongArray, videoTracks: List<MediaController.VideoTrack>, isAdd: Boolean) {
        val mainTrack = this.mainTrack ?: return
        StringBuilder("setVideoDuration: ").append(mainTrack.thumbnailSize).append(" duration: ").append(durations[0])
            .append(" size: ").append(durations.size)
        LogWriter.writeTagged("zoomProportion")
        if (videoTracks.isNotEmpty() && isAdd) {
            // mSize becomes the clip count after the append; both branches give size + 1.
            mainTrack.mSize = if (mainTrack.mVideoEditInformations.isEmpty()) 1 else mainTrack.mVideoEditInformations.size + 1
            // The new clip's source is videoTracks[mSize - 1], so the list must already contain
            // it.
            if (mainTrack.mSize <= videoTracks.size) {
                val information = MainTrackInformation()
                // Milliseconds to seconds, e.g. 2500 -> 2.5f.
                information.currentTime = durations[durations.size - 1] / 1000.0f
                information.intactTime = information.currentTime
                StringBuilder("currentTime: ").append(information.currentTime)
                LogWriter.writeTagged("youCurrentTime")
                mainTrack.mVideoEditInformations.add(information)
                information.defaultTime = information.currentTime
                information.path = videoTracks[mainTrack.mSize - 1].url
                information.uuid = videoTracks[mainTrack.mSize - 1].uuid
                information.startPosition = 0
                // Round a fractional duration up to whole seconds
                information.stopPosition = if (information.currentTime.toInt() < information.currentTime)
                    information.currentTime.toInt() + 1 else information.currentTime.toInt()
                information.transitionsInformation.transitionWidth =
                    information.transitionsInformation.transitionTime * mainTrack.secondWidth
                val view = ThumbnailView(
                    mainTrack.hostContext, mainTrack.thumbnailSize, information.path,
                    information.startPosition, information.stopPosition, mainTrack
                )
                // For a fractional duration, the last thumbnail second is only partly used, so its
                // unused tail is trimmed. With currentTime 2.5 and secondWidth 100, stopPosition
                // is 3 and the behind offset is 100 - 0.5 * 100 = 50 px.
                if (information.currentTime.toInt() < information.currentTime) {
                    information.behindDefaultOffsetWidth = mainTrack.secondWidth -
                            (information.currentTime - information.currentTime.toInt()) * mainTrack.secondWidth
                    view.setDefaultBehindOffset(information.behindDefaultOffsetWidth)
                }
                information.thumbnailView = view
                // The width is seconds times secondWidth plus itemPadding, e.g. 2.5 * 100 + 10 =
                // 260 px.
                mainTrack.layoutThumbnail(information, mainTrack.secondWidth * information.currentTime + mainTrack.itemPadding)
                mainTrack.container.addView(view)
                information.defaultEveryWidth = mainTrack.secondWidth * information.defaultTime + mainTrack.itemPadding
                information.soundManager = SoundAmplitudeView(mainTrack.hostContext, mainTrack.container, 0)
                information.soundManager.setOnChangeVolumeListener(mainTrack)
                information.soundManager.setIntactWidth((information.intactTime * mainTrack.secondWidth).toInt())
                information.soundManager.setLineSize(information.defaultEveryWidth.toInt(), mainTrack.soundHeight)
                information.soundManager.setCurrentTime(information.currentTime)
                mainTrack.refreshTotalWidth()
                mainTrack.updateItemPosition(mainTrack.mSize - 1, information)
                mainTrack.refreshTransitions(true)
                mainTrack.refreshSoundLines()
                mainTrack.updateSelected(0)
                mainTrack.notifyTrackChanged()
                mainTrack.thumbnailLoader.add(mainTrack.mSize - 1, information.uuid, view.startPosition + 1, information.path)
                mainTrack.scrollToPosition(mainTrack.currentPosition)
                mainTrack.soundAmplitudeListener?.onLoadAmplitude(
                    information.path, information.stopPosition.toLong(), information.uuid
                )
                // The amplitude is drawn over the clip width without padding, capped at maxWidth.
                var width = information.defaultEveryWidth - mainTrack.itemPadding
                if (width > mainTrack.maxWidth) {
                    width = mainTrack.maxWidth
                }
                mainTrack.videoListener?.onVideoTimeChanged(0.0f, information.currentTime, information.uuid, false)
                mainTrack.soundAmplitudeListener?.onDrawAmplitude(
                    information.path, width.toInt(), mainTrack.trackHeight, information.uuid, true
                )
                // Code 6 is also handled by updateMainTrack, which re-inserts or removes a clip by
                // its uuid.
                mainTrack.notifyOperation(information.uuid, 6)
            }
        }
    }

    /**
     * Brings the track in line with the saved state for the given operation code. Every branch
     * except 16 and 21/69 needs a non-empty uuid.
     */
    fun updateMainTrack(uuid: String?, operationType: Int, information: TotalInformation) {
        val mainTrack = this.mainTrack ?: return
        when (operationType) {
            6, 8 -> {
                if (uuid.isNullOrEmpty()) {
                    return
                }
                val mainTrackInformations = information.mainTrackInformations
                // The size difference picks the direction. More saved entries means the clip is
                // re-added, fewer means it is removed, and equal sizes change nothing.
                if (mainTrackInformations.size > mainTrack.mVideoEditInformations.size) {
                    // Re-insert the clip that the saved state has but the track is missing
                    mainTrack.restoreIndex = -1
                    mainTrack.restoreInformation = null
                    for (i in 0 until mainTrackInformations.size) {
                        if (uuid == mainTrackInformations[i].uuid) {
                            mainTrack.restoreInformation = mainTrackInformations[i]
                            mainTrack.restoreIndex = i
                            break
                        }
                    }
                    // If no saved entry has this uuid, nothing is restored and the method still
                    // returns below.
                    if (mainTrack.restoreInformation != null && mainTrack.restoreIndex >= 0) {
                        mainTrack.resetState()
                        // The clip is inserted at the same index it has in the saved list, so the
                        // indexes below line up with mainTrackInformations in syncInformation.
                        mainTrack.mVideoEditInformations.add(mainTrack.restoreIndex, mainTrack.restoreInformation!!)
                        StringBuilder("position: ").append(mainTrack.restoreIndex).append(" size: ")
                            .append(mainTrack.mVideoEditInformations.size)
                        LogWriter.writeTagged("cancel")
                        val view = ThumbnailView(
                            mainTrack.hostContext, mainTrack.thumbnailSize,
                            mainTrack.restoreInformation!!.path,
                            mainTrack.restoreInformation!!.startPosition,
                            mainTrack.restoreInformation!!.stopPosition, mainTrack
                        )
                        mainTrack.restoreInformation!!.thumbnailView = view
                        mainTrack.layoutThumbnail(mainTrack.restoreInformation!!, mainTrack.restoreInformation!!.everyWidth)
                        mainTrack.container.addView(view)
                        view.setDefaultFrontOffset(mainTrack.restoreInformation!!.frontDefaultOffsetWidth)
                        view.setDefaultBehindOffset(mainTrack.restoreInformation!!.behindDefaultOffsetWidth)
                        view.updateFrontOffset(mainTrack.restoreInformation!!.frontOffsetWidth, false)
                        view.updateBehindOffset(mainTrack.restoreInformation!!.behindOffsetWidth, false)
                        mainTrack.thumbnailLoader.add(
                            mainTrack.restoreIndex, mainTrack.restoreInformation!!.uuid,
                            view.startPosition + 1, mainTrack.restoreInformation!!.path
                        )
                        val restored = mainTrack.restoreInformation!!
                        restored.soundManager = SoundAmplitudeView(mainTrack.hostContext, mainTrack.container, 0)
                        restored.soundManager.setOnChangeVolumeListener(mainTrack)
                        restored.soundManager.setCurrentTime(restored.currentTime)
                        restored.soundManager.setIntactWidth((restored.intactTime * mainTrack.secondWidth).toInt())
                        restored.soundManager.setLineSize(restored.everyWidth.toInt(), mainTrack.soundHeight)
                        restored.soundManager.setVolume(restored.volume)
                        restored.soundManager.setFadeIn(restored.fadeInType, restored.fadeInTime)
                        restored.soundManager.setFadeOut(restored.fadeOutType, restored.fadeOutTime)
                        restored.soundManager.setAmplitudeX(restored.mAmplitudeDefaultX)
                        restored.soundManager.setFrontOffset(true, restored.frontOffsetWidth)
                        mainTrack.refreshTotalWidth()
                        // Unlike in setVideoDuration, where mSize is the clip count, here it holds
                        // the last index (size - 1), and the loop below runs over 0..mSize.
                        mainTrack.mSize = mainTrack.mVideoEditInformations.size - 1
                        val last = mainTrack.mSize
                        // Every clip is synced, but only clips at or after the inserted one are
                        // repositioned, because those are the only ones that shift.
                        for (i in 0..last) {
                            mainTrack.syncInformation(i, mainTrack.mSize, mainTrackInformations)
                            if (i >= mainTrack.restoreIndex) {
                                mainTrack.mVideoEditInformations[i].defaultEveryWidth =
                                    mainTrackInformations[i].defaultEveryWidth
                                mainTrack.updateItemPosition(i, mainTrack.mVideoEditInformations[i])
                            }
                        }
                        mainTrack.refreshTransitions(true)
                        mainTrack.refreshSoundLines()
                        mainTrack.updateSelected(0)
                        mainTrack.notifyTrackChanged()
                        mainTrack.scrollToPosition(mainTrack.currentPosition)
                        var width = mainTrack.restoreInformation!!.defaultEveryWidth - mainTrack.itemPadding
                        if (width > mainTrack.maxWidth) {
                            width = mainTrack.maxWidth
                        }
                        mainTrack.soundAmplitudeListener?.onLoadAmplitude(
                            mainTrack.restoreInformation!!.path,
                            mainTrack.restoreInformation!!.stopPosition.toLong(),
                            mainTrack.restoreInformation!!.uuid
                        )
                        mainTrack.soundAmplitudeListener?.onDrawAmplitude(
                            mainTrack.restoreInformation!!.path, width.toInt(), mainTrack.trackHeight,
                            mainTrack.restoreInformation!!.uuid, true
                        )
                    }
                    return
                }
                if (mainTrackInformations.size < mainTrack.mVideoEditInformations.size) {
                    // Remove the clip that the saved state no longer has
                    val size = mainTrack.mVideoEditInformations.size
                    // The method returns on the first uuid match, so the stale bound `size` is
                    // never used after removeAt.
                    for (i in 0 until size) {
                        if (uuid == mainTrack.mVideoEditInformations[i].uuid) {
                            mainTrack.editPanel.hide()
                            mainTrack.resetState()
                            mainTrack.mInformation = mainTrack.mVideoEditInformations[i]
                            mainTrack.container.removeView(mainTrack.mInformation.thumbnailView)
                            mainTrack.container.removeView(mainTrack.mInformation.soundManager.view)
                            mainTrack.mVideoEditInformations.removeAt(i)
                            // The loader is removed at the same index, which keeps its indexes
                            // aligned with mVideoEditInformations.
                            mainTrack.thumbnailLoader.remove(i)
                            mainTrack.refreshTotalWidth()
                            mainTrack.mSize = mainTrack.mVideoEditInformations.size - 1
                            val last = mainTrack.mSize
                            for (k in 0..last) {
                                mainTrack.syncInformation(k, mainTrack.mSize, mainTrackInformations)
                                // Clips before the removed index keep their positions, so only
                                // later ones are moved.
                                if (k >= i) {
                                    mainTrack.updateItemPosition(k, mainTrack.mVideoEditInformations[k])
                                }
                            }
                            mainTrack.refreshTransitions(true)
                            mainTrack.refreshSoundLines()
                            mainTrack.updateSelected(0)
                            mainTrack.notifyTrackChanged()
                            mainTrack.scrollToPosition(mainTrack.currentPosition)
                            return
                        }
                    }
                }
            }
            19 -> {
                if (!uuid.isNullOrEmpty()) {
                    mainTrack.restoreDuration(uuid, information.mainTrackInformations)
                }
            }
            21, 69 -> {
                // The track is reset when it holds more clips than the saved state, before every
                // clip's amplitude is requested and restoreAll runs.
                if (mainTrack.mVideoEditInformations.size > information.mainTrackInformations.size) {
                    mainTrack.resetState()
                }
                for (information1 in information.mainTrackInformations) {
                    mainTrack.soundAmplitudeListener?.onLoadAmplitude(
                        information1.path, information1.stopPosition.toLong(), information1.uuid
                    )
                }
                mainTrack.restoreAll(information.mainTrackInformations)
            }
            23 -> {
                if (!uuid.isNullOrEmpty()) {
                    mainTrack.restoreTransition(uuid, information.mainTrackInformations)
                }
            }
            16 -> mainTrack.restoreSort(information.mainTrackInformations)
            17 -> {
                if (!uuid.isNullOrEmpty()) {
                    mainTrack.restoreClip(uuid, information.mainTrackInformations)
                }
            }
            34 -> {
                if (!uuid.isNullOrEmpty()) {
                    mainTrack.restoreVolume(uuid, information.mainTrackInformations)
                }
            }
            35 -> {
                if (!uuid.isNullOrEmpty()) {
                    mainTrack.restoreFadeIn(uuid, information.mainTrackInformations)
                }
            }
            36 -> {
                if (!uuid.isNullOrEmpty()) {
                    mainTrack.restoreFadeOut(uuid, information.mainTrackInformations)
                }
            }
        }
    }

    /**
     * The animation is cancelled before the tracker is recycled. The tracker is lateinit, so it
     * must be assigned before the first detach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelAnimation()
        velocityTracker.recycle()
    }

    /**
     * Reports only when the selected index changes. -1 means no video slice is selected. Selecting
     * a slice while scaleEnabled deselects the secondary track, so only one selection is active.
     */
    override fun setThumbnailOffset(currentIndex: Int, offsetWidth: Float, proportion: Int, intactWidth: Float) {
        if (fromIndex != currentIndex) {
            fromIndex = currentIndex
            positionListener?.onSelectThumbnailOffset(
                currentIndex,
                offsetWidth,
                proportion, intactWidth
            )
            isVideoSlice = currentIndex != -1
            if (isVideoSlice && scaleEnabled) {
                secondaryTrack?.deselectTrack()
            }
        }
    }

    override fun seekVideo(scaleTypeChange: String, showTime: String, seekToVisibility: Boolean, proportion: Float) {
        // When the seek indicator hides, the passage and side markers return to -1. When it shows
        // with scaling enabled, the secondary selection is dropped.
        if (isSeek != seekToVisibility) {
            if (!seekToVisibility) {
                mSelectVideoPassage = -1
                mAboveSubject = -1
            } else if (scaleEnabled) {
                secondaryTrack?.deselectTrack()
            }
        }
        // The listener is called only on a visibility or text change, so repeated identical calls
        // produce no callbacks.
        if (isSeek != seekToVisibility || mRefreshTexts != showTime) {
            positionListener?.onTrackSelected(
                0, scaleTypeChange,
                showTime, seekToVisibility, proportion
            )
        }
        isSeek = seekToVisibility
        mRefreshTexts = showTime
    }

    /**
     * A drag on a passage stops auto-scroll, and velocity tracking restarts from the last seen
     * event. mAboveSubject records the side: 0 for up, 1 otherwise.
     */
    override fun setItemVisible(currentIndex: Int, isUp: Boolean) {
        mSelectVideoPassage = currentIndex
        StringBuilder("mSelectVideoPassage: ").append(mSelectVideoPassage)
        LogWriter.writeTagged("you888")
        autoScrollEnabled = false
        velocityTracker.clear()
        lastEvent?.apply {
            velocityTracker.addMovement(this)
        }
        mAboveSubject = if (isUp) 0 else 1
    }

    override fun setTransitionVisible(currentIndex: Int, isUp: Boolean) {
        LogWriter.writeTagged("you22222")
        autoScrollEnabled = true
        resetVideoEditLeftView()
        mainTrack?.commitChange(currentIndex)
        // Scrolls only on release with a valid index, and only when setItemVisible recorded a side
        // first.
        if (isUp && currentIndex >= 0) {
            if (mAboveSubject == 0 || mAboveSubject == 1) {
                val mainTrack = this.mainTrack
                // Keep the selected passage under the finger's screen position
                val scrollX = if (mainTrack == null) {
                    0
                } else if (touchScreenX >= halfScreenWidth) {
                    mainTrack.computeScrollPosition(
                        mSelectVideoPassage,
                        mAboveSubject == 0
                    ) - (touchScreenX - halfScreenWidth)
                } else {
                    mainTrack.computeScrollPosition(
                        mSelectVideoPassage,
                        mAboveSubject == 0
                    ) + (halfScreenWidth - touchScreenX)
                }
                // Negative results are dropped, and no scroll is issued when the target already
                // equals scrollOffset.
                if (scrollX != scrollOffset && scrollX >= 0) {
                    scrollTo(scrollX, 0)
                }
            }
        }
        // Cleared so that a later release without a new setItemVisible does not scroll.
        mAboveSubject = -1
    }

    override fun onTrackUpdated() {
        stopAutoScroll()
    }

    override fun onTrackReleased() {
        secondaryTrack?.reset()
    }

    override fun onTrackStopped() {
        trackStopped = true
    }
}
