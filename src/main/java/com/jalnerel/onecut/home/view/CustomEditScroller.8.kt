package com.jalnerel.onecut.home.view

import android.animation.ValueAnimator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.HorizontalScrollView
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.home.utils.BitmapCacheUtils
import com.jalnerel.onecut.home.view.information.MainTrackInformation
import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation
import com.jalnerel.onecut.home.view.information.TotalInformation
import com.jalnerel.onecut.home.view.listener.EditScrollCallback
import com.jalnerel.onecut.home.view.listener.OnSaveOperatingDataListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.maintrack.view.ThumbnailLayout
import com.jalnerel.onecut.home.view.secondarytrack.SecondaryTrackManager
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.utils.tumb.helper.thumbs.ThumbsHelper
import kotlin.math.max
import kotlin.math.min

/**
 * Horizontal scroller that hosts the main track and the secondary track manager. It turns raw
 * gestures into presses, selections and drags on either track.
 */
public class CustomEditScroller : HorizontalScrollView, View.OnTouchListener, TrackClickListener, EditScrollCallback, MainTrackView.TrackHost, SecondaryTrackManager.SecondaryTrackListener {
    private val edgeGap: Int = 0
    private var scrollLimit: Int = 0
    private val edgeInset: Float = 0f
    private val screenWidth: Int = 0
    private val leftPadding: Int = 0
    private var leftPadding2: Int = 0
    private var gestureDetector: GestureDetector? = null
    private var itemSpan: Float = 0f
    private var cutting = false
    private var mainPending = false
    private var pendingCount = -1
    private var pressSelectPosition = -1
    private var secondaryTouchIndex = -1
    private var endDistance: Int = 0
    private var hoverIndex: Int = -1
    private lateinit var animator: ValueAnimator
    private var scaleEnabled = false
    private var contentWidth = 0F
    private var itemCount = 0
    private val baseOffset: Float = 0f

    private lateinit var thumbsLayout: ThumbnailLayout
    private val framesPerUnit: Int = 0
    private var zoomProportion: Int = 0
    private var velocityTracker: VelocityTracker? = null
    private var lastX = 0f
    private var fullyVisible = false
    private var scaleValue = 0f
    private var fromIndex = -1
    private var scrollOffset = 0

    private var mainTrack: MainTrackView? = null
    private var secondaryTrack: SecondaryTrackManager? = null
    private var positionListener: PositionListener? = null

    /**
     * Zoom is reapplied only when the proportion actually differs, so passing the current value
     * again does nothing.
     */
    fun applyTotalInformation(informations: TotalInformation) {
        if (informations.zoomProportion != zoomProportion) {
            zoomProportion = informations.zoomProportion
            updateZoom(true)
        }
    }

    interface PositionListener {
        fun onPositionChanged(position: Int)
    }

    private var actionListener: OnSaveOperatingDataListener? = null

    fun setOnSaveOperatingDataListener(listener: OnSaveOperatingDataListener) {
        actionListener = listener
        mainTrack?.setOnSaveOperatingDataListener(listener)
        secondaryTrack?.setOnSaveOperatingDataListener(listener)
    }

    fun getZoomProportion(): Int {
        return zoomProportion
    }

    fun getSecondaryTrackInformations(): ArrayList<SecondaryTrackInformation>? {
        return secondaryTrack?.trackInformations
    }

    fun getVideoInformations(): ArrayList<MainTrackInformation>? {
        return mainTrack?.videoInformations
    }

    override fun onTrackPressed(index: Int, type: Int) {
        // Keeps the first pressed track until the press state is reset
        if (pressSelectPosition >= 0 && secondaryTouchIndex != -1)
            return
        pressSelectPosition = index
        secondaryTouchIndex = type
    }

    /**
     * Each secondary track under the finger appends one entry. Entries are not de-duplicated, and
     * in the shown code they are cleared only by a long press on types 2 to 4.
     */
    override fun onTrackTouched(selectedIndex: Int, index: Boolean) {
        val item = ScrollState()
        item.index = selectedIndex
        item.changed = index
        pendingItems.add(item)
    }

    /**
     * Cutting is reset before the press is recorded, so a later tap outside the tracks skips the
     * secondary deselect branch.
     */
    override fun onSecondaryTrackPressed(index: Int, type: Int) {
        cutting = false
        onTrackPressed(index, type)
    }

    override fun setVideoPositionLayoutWidth(width: Int) {
        mainTrack?.setPositionLayoutWidth(width, false)
    }

    fun getMainTrackSize(): Int {
        return mainTrack?.getSize() ?: 0
    }

    fun getSecondaryTrackSize(): Int {
        return secondaryTrack?.getSize() ?: 0
    }

    override fun getOtherTrackSize(): Int {
        return getSecondaryTrackSize()
    }

    private val pendingItems = ArrayList<ScrollState>()

    /**
     * One secondary track hit by a touch. Index -1 means no track. Changed marks the entry that is
     * already selected, which is how cycleSecondarySelection reads it.
     */
    class ScrollState {
        var index = -1
        var changed = false
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            LogWriter.writeTagged("gesture")
            onSelectChangeListener?.onTouchDown()
            stopScrollAnimation()
            // The event is copied because the framework may recycle the one passed in after
            // dispatch.
            lastEvent = MotionEvent.obtain(e)
            resetDragStartX()
            resetDragStartY()
            downX = e.rawX
            downY = e.rawY
            touchStartX = e.x
            touchStartY = e.y
            lastTouchTime = System.currentTimeMillis()
            resetScrollDistance()
            startScroll = e.x.toInt()
            scrollDistance = startScroll

            StringBuilder("onDown mPressSelectPosition: $pressSelectPosition")
            LogWriter.writeTagged("gesture")
            // The main track is hit-tested only when no press is pending, so an earlier press is
            // not overwritten.
            if (pressSelectPosition < 0) {
                handleVideoTouch(this@CustomEditScroller, e.x, e.y)
            }
            return super.onDown(e)
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            LogWriter.writeTagged("gesture")
            // An empty list means no secondary track was under the tap, so the tap goes to
            // main-track transitions and clips. Otherwise it cycles among the overlapping
            // secondary tracks.
            if (pendingItems.isEmpty()) {
                handleTransitionTouch(this@CustomEditScroller, e.x, e.y)
            } else {
                cycleSecondarySelection(this@CustomEditScroller)
            }
            return super.onSingleTapUp(e)
        }

        override fun onLongPress(e: MotionEvent) {
            super.onLongPress(e)
            LogWriter.writeTagged("gesture")
            // A long press does nothing unless a press with a known type was recorded first.
            if (pressSelectPosition < 0 || secondaryTouchIndex == -1)
                return

            when (secondaryTouchIndex) {
                // Types 0 and 1 drag main-track clips. They lay out a strip of thumbnails under
                // the finger.
                0, 1 -> {
                    startTrackDrag()
                    alignTrackScroll()
                    LogWriter.writeTagged("adjustPosition")
                    pendingPosition = getSelectedIndex()

                    mainTrack?.let { track ->
                        val index = pressSelectPosition
                        val touchX = getSelectedIndex() + touchStartX
                        val touchY = touchStartY
                        if (index in 0..<track.videoInformations.size) {
                            track.trackContainer.visibility = View.VISIBLE
                            val thumbManager = track.thumbnailManager
                            if (index in thumbManager.positionInfos.indices) {
                                // This centres the pressed thumbnail under the finger. For
                                // example, with touchX 500, itemSize 100 and index 2, startX is
                                // 500 - 200 - 50 = 250. The pressed item then spans 450 to 550.
                                thumbManager.startX = touchX - thumbManager.itemSize * index - thumbManager.halfItemSize
                                thumbManager.endX = thumbManager.startX + thumbManager.positionInfos.size * thumbManager.itemSize
                                thumbManager.currentPosition = index
                                thumbManager.positionList.clear()
                                for (step in thumbManager.positionInfos.indices) {
                                    thumbManager.positionList.add(step)
                                    val imageView = thumbManager.positionInfos[step].view
                                    val positionInfo = thumbManager.positionInfos[step]
                                    // Cached thumbnail first, otherwise a frame decoded from the video
                                    val bitmap = BitmapCacheUtils.getInstance()
                                        .getBitmap(ThumbsHelper.getUrlToDir()[positionInfo.name] + positionInfo.index)
                                        ?: FFmpeg.getUtils2().getVideoPreviewFrame(positionInfo.name, thumbManager.itemSize, thumbManager.itemSize)

                                    imageView.setImageBitmap(bitmap)
                                    // Thumbnails are laid out left to right, one itemSize apart,
                                    // starting at startX.
                                    thumbManager.positionInfos[step].view.translationX = thumbManager.startX + thumbManager.itemSize * step

                                    // The pressed thumbnail is drawn on top and centred vertically
                                    // on the finger. All others rest at maxTranslation.
                                    if (step == index) {
                                        thumbManager.positionInfos[step].view.bringToFront()
                                        thumbManager.positionInfos[step].view.translationY = touchY - thumbManager.halfItemSize
                                    } else {
                                        thumbManager.positionInfos[step].view.translationY = thumbManager.maxTranslation
                                    }
                                }
                            }
                            StringBuilder("width: ").append(thumbManager.container?.width).append(" height: ").append(thumbManager.container?.height).also {
                                LogWriter.writeTagged("youPosition")
                            }
                        }
                    }
                }

                // Types 2 to 4 drag secondary tracks. Clearing the list stops the next tap from
                // cycling through stale entries.
                2, 3, 4 -> {
                    startTrackDrag()
                    alignTrackScroll()
                    pendingItems.clear()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        private fun handleVideoTouch(view: CustomEditScroller, x: Float, y: Float) {
            LogWriter.writeTagged("you9999")
            view.scrollLimit = if (view.scrollOffset >= view.leftPadding) {
                0
            } else {
                if (view.fullyVisible) view.leftPadding - view.scrollOffset - view.edgeGap else view.leftPadding - view.scrollOffset
            }
            // The right bound shrinks once the scroll nears the end. For example, with width 1000,
            // leftPadding 300 and scrollOffset 800, it is 1000 - 500 = 500. Otherwise it is the
            // full screen width.
            view.leftPadding2 = if (view.scrollOffset >= view.thumbsLayout!!.width - view.leftPadding) {
                if (view.fullyVisible) view.thumbsLayout!!.width - (view.scrollOffset - view.leftPadding) else view.thumbsLayout!!.width - (view.scrollOffset - view.leftPadding) - view.edgeGap
            } else {
                view.screenWidth
            }
            if (x in view.scrollLimit.toFloat()..view.leftPadding2.toFloat()) {
                // Only touches inside the main-track band, from endDistance to itemSpan, are
                // hit-tested.
                if (y >= view.endDistance && y <= view.itemSpan) {
                    LogWriter.writeTagged("you9999")
                    val mainTrack = view.mainTrack ?: return
                    // The view x is converted to track coordinates. For example, with scrollOffset
                    // 100, x 250 and leftPadding 300, this gives 50.
                    val normalizedX = view.scrollOffset + x - view.leftPadding

                    var currentEndDistanceDistance = view.endDistance
                    val normalizedY = y - currentEndDistanceDistance

                    LogWriter.writeTagged("you9999")
                    // With no valid selection, the first segment whose quadrilateral contains the
                    // point is reported. The first match in list order wins.
                    if (mainTrack.selectedVideoIndex < 0 || mainTrack.selectedVertex == null || mainTrack.selectedVideoIndex >= mainTrack.videoInformations.size) {
                        val count = mainTrack.videoInformations.size
                        for (index in 0..<count) {
                            if (mainTrack.isPointInside(view.mainTrack!!.videoInformations.get(index).videoPassageFourVertex, normalizedX, normalizedY)) {
                                mainTrack.pressTrackListener?.onTrackPressed(index, view.mainTrack!!.videoInformations.get(index).trackType)
                                return
                            }
                        }
                        return
                    } else {
                        // The selected segment's hit area uses the outermost of its top and bottom
                        // corners, then widens by sidePadding on each side so the handles are
                        // included.
                        mainTrack.segmentStartX = min(mainTrack.selectedVertex!!.bottomLeft.x, mainTrack.selectedVertex!!.topLeft.x) - mainTrack.sidePadding
                        mainTrack.segmentEndX = max(mainTrack.selectedVertex!!.bottomRight.x, mainTrack.selectedVertex!!.topRight.x) + mainTrack.sidePadding
                        StringBuilder("mLastFourVertex is not null!!!!!!!!!!!!! left: ${mainTrack.segmentStartX} leftR: ${mainTrack.segmentStartX + mainTrack.sidePadding} right: ${mainTrack.segmentEndX}").also {
                            LogWriter.writeTagged("you9999")
                        }
                        // A touch outside the widened area hides the selected segment's transition
                        // and falls back to a plain hit-test.
                        if (normalizedX < mainTrack.segmentStartX || normalizedX > mainTrack.segmentEndX) {
                            LogWriter.writeTagged("you9999")
                            mainTrack.trackHostListener.setTransitionVisible(mainTrack.selectedVideoIndex, false)
                            val count = mainTrack.videoInformations.size
                            for (index in 0..<count) {
                                if (mainTrack.isPointInside(mainTrack.videoInformations[index].videoPassageFourVertex, normalizedX, normalizedY)) {
                                    mainTrack.pressTrackListener?.onTrackPressed(index, view.mainTrack!!.videoInformations.get(index).trackType)
                                    return
                                }
                            }
                            return
                        }
                        // Touch on the left or right handle of the selected segment
                        if (normalizedX >= mainTrack.segmentStartX && normalizedX <= mainTrack.segmentStartX + mainTrack.sidePadding) {
                            mainTrack.trackHostListener.setItemVisible(mainTrack.selectedVideoIndex, true)
                        } else if (normalizedX <= mainTrack.segmentEndX && normalizedX >= mainTrack.segmentEndX - mainTrack.sidePadding) {
                            mainTrack.trackHostListener.setItemVisible(mainTrack.selectedVideoIndex, false)
                        }else{
                            LogWriter.writeTagged("you9999")
                            mainTrack.pressTrackListener?.onTrackPressed(mainTrack.selectedVideoIndex, view.mainTrack!!.videoInformations.get(mainTrack.selectedVideoIndex).trackType)
                            return
                        }
                    }
                }
            }
            LogWriter.writeTagged("you9999")
        }

        @JvmStatic
        private fun handleTransitionTouch(view: CustomEditScroller, x: Float, y: Float) {
            view.scrollLimit = if (view.scrollOffset >= view.leftPadding) {
                0
            } else {
                if (view.fullyVisible) view.leftPadding - view.scrollOffset - view.edgeGap else view.leftPadding - view.scrollOffset
            }
            view.leftPadding2 = if (view.scrollOffset >= view.thumbsLayout!!.width - view.leftPadding) {
                if (view.fullyVisible) view.thumbsLayout!!.width - (view.scrollOffset - view.leftPadding) else view.thumbsLayout!!.width - (view.scrollOffset - view.leftPadding) - view.edgeGap
            } else {
                view.screenWidth
            }
            if (x >= view.scrollLimit && x <= view.leftPadding2 && y >= view.endDistance && y <= view.itemSpan) {
                val mainTrack = view.mainTrack
                if (mainTrack != null) {
                    val normalizedX = view.scrollOffset + x - view.leftPadding

                    var currentEndDistanceDistance = view.endDistance
                    val normalizedY = y - currentEndDistanceDistance

                    StringBuilder("x: $normalizedX y: $normalizedY").also {
                        LogWriter.writeTagged("you9999")
                    }
                    mainTrack.isDragging = false

                    if (!mainTrack.hasSelection) {
                        // The loop starts at 1 because a clip's transition sits between it and the
                        // clip before it, so the first clip has none.
                        for (index in 1..<mainTrack.videoInformations.size) {
                            mainTrack.currentTransitionInformation = mainTrack.videoInformations[index].transitionsInformation
                            if (normalizedX >= mainTrack.currentTransitionInformation!!.transitionLeft && normalizedX <= mainTrack.currentTransitionInformation!!.transitionRight
                                && normalizedY >= mainTrack.currentTransitionInformation!!.transitionTop && normalizedY <= mainTrack.currentTransitionInformation!!.transitionBottom
                            ) {
                                mainTrack.selectedTransitionIndex = index
                                mainTrack.isDragging = true
                                break
                            }
                        }
                    }

                    // When no transition was hit, the clip under the point is selected instead.
                    if (!mainTrack.isDragging) {
                        mainTrack.hasSelection = true
                        mainTrack.selectVideoAt(normalizedX, normalizedY)
                    } else {
                        // Selecting a transition clears the clip selection and its highlight.
                        mainTrack.hasSelection = false
                        mainTrack.selectedVertex = null

                        if (mainTrack.selectedVideoIndex >= 0 && mainTrack.selectedVideoIndex < mainTrack.videoInformations.size) {
                            mainTrack.videoInformations[mainTrack.selectedVideoIndex].thumbnailView.setSelect(false)
                            mainTrack.videoInformations[mainTrack.selectedVideoIndex].soundManager.setSelect(false)
                            mainTrack.trackHostListener.seekVideo("", mainTrack.videoInformations[mainTrack.selectedVideoIndex].uuid, false, -1f)
                        }

                        // The index must be above 0, because the overlap time needs the previous
                        // clip.
                        if (mainTrack.selectedTransitionIndex > 0 && mainTrack.selectedTransitionIndex < mainTrack.videoInformations.size) {
                            mainTrack.transitionView.bringToFront()
                            mainTrack.transitionView.selectTransition(mainTrack.selectedTransitionIndex)
                            mainTrack.setPendingTransition(mainTrack.videoInformations[mainTrack.selectedTransitionIndex].transitionsInformation)
                            mainTrack.trackHostListener.setThumbnailOffset(mainTrack.selectedTransitionIndex, mainTrack.getOverlapTime(mainTrack.videoInformations[mainTrack.selectedTransitionIndex - 1], mainTrack.videoInformations[mainTrack.selectedTransitionIndex]),
                                    mainTrack.pendingTransitionInformation!!.transitionType,
                                    mainTrack.pendingTransitionInformation!!.transitionTime)
                        }
                        mainTrack.selectedVideoIndex = -1
                        mainTrack.lastSelectedVideoIndex = -1
                    }
                }
                return
            }

            // A tap outside the band cancels the main selection only when fullyVisible or
            // fromIndex is set.
            if (view.fullyVisible || view.fromIndex != -1) {
                view.mainTrack?.cancelSelect()
            }
            StringBuilder("mIsCancelSelectAudio: ${view.cutting} mAudioSelectPosition: ${view.pendingCount}").also {
                LogWriter.writeTagged("checkVideoEditPosition")
            }
            // Secondary tracks are deselected only when cutting is set and pendingCount is not -1.
            if (view.cutting && view.pendingCount != -1) {
                view.secondaryTrack?.deselectTrack()
            }
        }

        @JvmStatic
        private fun cycleSecondarySelection(view: CustomEditScroller) {
            // This branch handles two or more overlapping tracks. A single entry is handled at the
            // end.
            if (view.pendingItems.size != 1) {
                var selectedIndex = -1
                for (i in view.pendingItems.indices) {
                    if (view.pendingItems[i].changed) {
                        selectedIndex = i
                        break
                    }
                }
                // Every unselected candidate is raised, walking from the last entry to the first,
                // so the earliest entry ends up on top. Positions outside the track list are
                // skipped.
                if (selectedIndex >= 0) {
                    view.secondaryTrack?.let { secondaryTrack ->
                        val selectedTrack = view.pendingItems[selectedIndex].index
                        var index = view.pendingItems.size - 1
                        val maxIndex = secondaryTrack.trackInformations.size - 1
                        while (index >= 0) {
                            val position = view.pendingItems[index].index
                            if (position != selectedTrack && position >= 0 && maxIndex >= position) {
                                secondaryTrack.trackInformations[position].secondaryTrackIconView.bringToFront()
                            }
                            index--
                        }
                    }
                }

                // When none of the overlapping tracks is selected yet, the first one is selected.
                if (selectedIndex < 0) {
                    view.secondaryTrack?.selectTrack(view.pendingItems[0].index, true)
                    return
                }

                // Select the next overlapping track, wrapping around to the first
                if (selectedIndex == view.pendingItems.size - 1) {
                    view.secondaryTrack?.selectTrack(view.pendingItems[0].index, true)
                } else {
                    view.secondaryTrack?.selectTrack(view.pendingItems[selectedIndex + 1].index, true)
                }
                return
            }
            // With one track, a tap selects it only if it isn't already selected. Tapping it again
            // changes nothing.
            if (!view.pendingItems[0].changed) {
                view.secondaryTrack?.selectTrack(view.pendingItems[0].index, true)
            }
        }
    }
}
