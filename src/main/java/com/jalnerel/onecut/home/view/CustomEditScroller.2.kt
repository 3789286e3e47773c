package com.jalnerel.onecut.home.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.HorizontalScrollView
import com.syretor.android.framework.log.LogUtils
import com.jalnerel.onecut.home.view.listener.AudioTrackChangeListener
import com.jalnerel.onecut.home.view.listener.EditScrollCallback
import com.jalnerel.onecut.home.view.listener.OnSaveOperatingDataListener
import com.jalnerel.onecut.home.view.listener.OnTransitionListener
import com.jalnerel.onecut.home.view.listener.OnVideoListener
import com.jalnerel.onecut.home.view.listener.ScrollPositionListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.maintrack.view.ThumbnailLayout
import com.jalnerel.onecut.home.view.secondarytrack.SecondaryTrackManager
import kotlin.math.abs
import kotlin.math.sqrt

class CustomEditScroller @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr), View.OnTouchListener, TrackClickListener, EditScrollCallback, MainTrackView.TrackHost, SecondaryTrackManager.SecondaryTrackListener {

    private var scaleBaseX: Float = 0f
    val baseScale: Float
    private lateinit var thumbsLayout: ThumbnailLayout

    var mainTrack: MainTrackView? = null

    private var animator: ValueAnimator? = null
    /**
     * While false, onTouch consumes move events instead of letting the scroll view scroll.
     */
    private var autoScrollEnabled = false

    private var lastTouchX = 0
    private var dragOffset = 0
    private lateinit var gestureDetector: GestureDetector
    val baseOffset: Float
    private var isPointUp = false

    var hoverIndex = -1
    private var dragging = false
    var zoomProportion: Int = 0
    var density: Float = 1.0f
    private val screenWidth: Int
    var mainTouchMode = -1
    private val snapPoints = ArrayList<Int>()
    var minWidth = 0
    var defaultWidth = 0
    var mainPending: Boolean = false
    private var downY: Float = 0f
    var fullyVisible: Boolean = false

    var secondaryTrack: SecondaryTrackManager? = null
    private var secondaryTouchIndex: Int = -1
    private var cutSide = -1
    var pendingCount: Int = -1
    private var dragOffset2: Int = 0
    var cutting = false
    private var lastDragX: Int = 0
    val initialItemWidth: Int
    private var lastX = 0f
    private var lastY = 0f
    private var velocityTracker: VelocityTracker
    private var lastTouchTime: Long = 0
    private var downX: Float = 0f
    private var flingOffset: Float = 0f
    private var maxScale: Float = 0f
    private var pinchScale: Float = 0f
    private var minScale: Float = 0f
    private var dragScale: Float = 0f
    private val startOffset: Float
    private var isAutoScrolling = false
    var itemSpan: Float = 0f
    private var positionListener: ScrollPositionListener? = null
    private var actionListener: OnSaveOperatingDataListener? = null
    private var trackFlagListener: OnVideoListener? = null
    private var trackListener: OnTransitionListener? = null
    private var maxDragPx: Int = 0
    // 1 when the fingers spread apart, 2 when they pinch together, 0 when idle
    private var dragStartX: Int = -1
    private var dragStartName = 0
    private var lastEvent: MotionEvent? = null

    private val pendingItems = ArrayList<ScrollState>()
    var scaleEnabled = false
    var scaleValue: Float = 1.0f
        private set
    private var trackDragging = false

    fun isAnimating(): Boolean = this.animator != null

    fun cancelAnimation() {
        if (isAnimating()) {
            animator?.cancel()
            animator = null
        }
    }
    private var pendingMainIndex: Int = -1
    private var pendingPosition = -1
    var fitEnabled: Boolean = false
    var scrollOffset: Int = 0

    private var dragOffsetX2 = 0f

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        StringBuilder("CustomEditScroller action: ").append(event.action)
        LogUtils.debug("qmxAudioCut")
        gestureDetector.onTouchEvent(event)
        // Masking with 0xff drops the pointer-index bits, so ACTION_POINTER_UP matches whichever
        // finger lifts.
        when (event.action and 0xff) {
            MotionEvent.ACTION_POINTER_UP -> {
                autoScrollEnabled = true
                dragStartX = 0
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                LogUtils.debug("you9999")
                cutting = true
                isPointUp = true
                pendingItems.clear()
                stopAutoScroll()
                // The saved event is recycled once and then set to null, so it is never recycled
                // twice.
                lastEvent?.also {
                    it.recycle()
                    lastEvent = null
                }
                if (trackDragging) {
                    trackDragging = false
                    // Touch indices 0 and 1 belong to the main track. Indices 2 to 4 belong to the
                    // secondary track, whose track types 2, 3 and 4 each report their own save
                    // code.
                    if (secondaryTouchIndex == 0 || secondaryTouchIndex == 1) {
                        val pos = pendingPosition
                        if (pos >= 0) {
                            scrollTo(pos, 0)
                            pendingPosition = -1
                        }
                        mainTrack?.also { mainView ->
                            val index = pendingMainIndex
                            if (index >= 0 && index < mainView.videoInformations.size) {
                                mainView.trackContainer.visibility = View.INVISIBLE
                                // Move the dragged clip's position information to its drop position
                                val thumbnailManager = mainView.thumbnailManager
                                // Nothing moves when the clip was dropped where it started or no
                                // target was set. onVideoMoved is notified before the position
                                // list is reordered.
                                if (index != thumbnailManager.targetPosition && thumbnailManager.targetPosition != -1) {
                                    thumbnailManager.moveListener.onVideoMoved(index, thumbnailManager.targetPosition)
                                    thumbnailManager.currentPositionInformation =
                                        thumbnailManager.videoPositionInformations[index]
                                    // Removing and then inserting keeps the list size the same.
                                    // targetPosition is cleared so a later release cannot repeat
                                    // the move.
                                    thumbnailManager.videoPositionInformations.removeAt(index)
                                    thumbnailManager.videoPositionInformations.add(
                                        thumbnailManager.targetPosition,
                                        thumbnailManager.currentPositionInformation
                                    )
                                    thumbnailManager.targetPosition = -1
                                }
                            }
                        }
                    } else if (secondaryTouchIndex in 2..4) {
                        secondaryTrack?.also { p ->
                            val mainPos = pendingMainIndex
                            if (mainPos >= 0 && p.trackInformations.size > mainPos) {
                                p.notifyTrackPosition(mainPos)
                                val cutType = p.trackInformations[mainPos].trackType
                                when (cutType) {
                                    2 -> {
                                        p.notifySaveOperating(p.trackInformations[mainPos].uuid, 22)
                                    }
                                    3 -> {
                                        p.notifySaveOperating(p.trackInformations[mainPos].uuid, 49)
                                    }
                                    4 -> {
                                        p.notifySaveOperating(p.trackInformations[mainPos].uuid, 56)
                                    }
                                }
                            }
                        }
                    }
                }
                // These resets run on every up or cancel, whether or not a drag was in progress.
                pendingMainIndex = -1
                secondaryTouchIndex = -1
                autoScrollEnabled = true
                dragStartX = 0
                lastTouchX = event.x.toInt()
                // The reported position is the scroll offset in zoom units. For example,
                // scrollOffset 300, baseScale 100 and zoomProportion 2 give 6.0.
                positionListener?.onScrollChanged(
                    (scrollOffset / baseScale) * zoomProportion
                )
                if (mainTouchMode != -1) {
                    updateVideoSelection(hoverIndex, true)
                }
                if (cutSide != -1) {
                    secondaryTrack?.also { p ->
                        val mainPos = pendingCount
                        p.notifyTrackPosition(mainPos)
                        if (mainPos >= 0 && mainPos < p.trackInformations.size) {
                            p.currentInformation = p.trackInformations[mainPos]
                            p.updateContentWidth()
                            when (p.currentInformation.trackType) {
                                2 -> {
                                val audioController = p.audioController
                                val currentInfo = p.currentInformation
                                val host = audioController.trackHost
                                if (host != null) {
                                    // Pixel distances are turned into time by subtracting the
                                    // track's start offset and dividing by pixelsPerSecond. For
                                    // example, currentX 400, startOffset 100 and pixelsPerSecond
                                    // 50 give 6.
                                    val startX =
                                        (currentInfo.currentX - audioController.startOffset) /
                                                audioController.pixelsPerSecond
                                    val cutLeft = (currentInfo.cutFrontDistance + currentInfo.defaultFrontDistance) /
                                            audioController.pixelsPerSecond
                                    val width =
                                        (currentInfo.secondaryTrackWidth - audioController.minWidth) /
                                                audioController.pixelsPerSecond
                                    AudioTrackChangeListener.SecondaryTrackTimeHelper.notifyTrackTime(
                                        host,
                                        startX,
                                        cutLeft,
                                        width, currentInfo.uuid,
                                        currentInfo.trackType
                                    )
                                }
                                p.editListener?.also {
                                    p.currentInformation.trackType
                                    it.onTrackCleared()
                                }
                                p.notifySaveOperating(p.currentInformation.uuid, 4)
                                }
                                3 -> {
                                val pictureController = p.pictureController
                                val currentInfo = p.currentInformation
                                val host = pictureController.trackHost
                                if (host != null) {
                                    val startX =
                                        (currentInfo.soundManager.trackView.x - pictureController.startOffset) /
                                                pictureController.pixelsPerSecond
                                    val width =
                                        (currentInfo.secondaryTrackWidth - pictureController.minWidth) /
                                                pictureController.pixelsPerSecond
                                    host.onTrackChanged(
                                        0f,
                                        startX,
                                        width,
                                        currentInfo.uuid,
                                        currentInfo.trackType,
                                        false
                                    )
                                }
                                p.editListener?.also {
                                    p.currentInformation.trackType
                                    it.onTrackCleared()
                                }
                                p.notifySaveOperating(p.currentInformation.uuid, 38)
                                }
                                4 -> {
                                val textController = p.textController
                                val currentInfo = p.currentInformation
                                val listener = textController.trackListener
                                if (listener != null) {
                                    val startX =
                                        (currentInfo.soundManager.trackView.x - textController.initialX) /
                                                textController.volumeScale
                                    val width =
                                        (currentInfo.secondaryTrackWidth - textController.doubleMargin) /
                                                textController.volumeScale
                                    listener.onTrackChanged(
                                        0f,
                                        startX,
                                        width,
                                        currentInfo.uuid,
                                        currentInfo.trackType,
                                        false
                                    )
                                }
                                p.editListener?.also {
                                    p.currentInformation.trackType
                                    it.onTrackCleared()
                                }
                                p.notifySaveOperating(p.currentInformation.uuid, 51)
                                }
                            }
                        }
                    }
                }
                // Code 24 is saved only when the zoom differs from the last saved value, so a
                // release without a zoom change records nothing.
                if (dragOffset2 != zoomProportion) {
                    dragOffset2 = zoomProportion
                    actionListener?.onSaveOperatingData("", 24)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (trackDragging) {
                    velocityTracker.addMovement(event)
                    // A units value of 1000 gives velocity in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000)
                    lastX = event.x
                    lastY = event.y
                    // Within baseOffset of either screen edge, the drag hands over to auto-scroll.
                    // Away from the edges, auto-scroll stops and the item follows the finger.
                    if (lastX <= baseOffset || lastX >= screenWidth - baseOffset) {
                        if (!isAutoScrolling) {
                            startAutoScroll()
                        }
                    } else {
                        stopAutoScroll()
                        when (secondaryTouchIndex) {
                            0, 1 -> {
                                // Adding scrollOffset turns the on-screen x into a position within
                                // the scrolled content.
                                mainTrack?.setVideoPassageVertex(pendingMainIndex, lastX + scrollOffset, lastY)
                            }
                            2, 3, 4 -> {
                                val x = event.x.toInt()
                                LogUtils.debug("moveAudioPosition")
                                // Only the change since the previous move event is passed on, so
                                // each event shifts the track by a small delta.
                                if (lastDragX >= 0) {
                                    dragOffset = x - lastDragX
                                    secondaryTrack?.moveAudioPosition(pendingMainIndex, dragOffset)
                                }
                                lastDragX = x
                            }
                        }
                    }
                } else {
                    val pointerCount = event.pointerCount
                    var pinchHandled = false
                    if (pointerCount >= 2) {
                        autoScrollEnabled = false
                        // The pinch span is the distance between the first two pointers. For
                        // example, dx 30 and dy 40 give a span of 50.
                        dragScale = event.getX(0) - event.getX(1)
                        dragOffsetX2 = event.getY(0) - event.getY(1)
                        minScale = sqrt((dragScale * dragScale + dragOffsetX2 * dragOffsetX2).toDouble()).toFloat()
                        // A flingOffset of zero means no baseline span has been recorded yet. The
                        // first two-finger move only stores one, at the else branch.
                        if (flingOffset != 0.0f) {
                            // Zoom steps are limited to one per 50 ms, and a step is taken only
                            // when the span has changed by more than startOffset.
                            if (System.currentTimeMillis() - lastTouchTime > 50) {
                                maxScale = minScale - flingOffset
                                if (abs(maxScale) > startOffset) {
                                    pinchScale = minScale / flingOffset
                                    // A ratio above 1 means the fingers moved apart, which gives
                                    // mode 1. Otherwise the mode is 2.
                                    dragStartX = if (pinchScale > 1.0f) 1 else 2
                                    lastTouchTime = System.currentTimeMillis()
                                    downX = event.x
                                    downY = event.y
                                    // The baseline span moves only after a step, so small changes
                                    // add up until they pass the threshold.
                                    flingOffset = minScale
                                }
                            }
                            dragStartName = dragStartX
                            pinchHandled = true
                        } else {
                            flingOffset = minScale
                        }
                    }
                    // During single-finger moves, or while a pinch is still waiting for its
                    // baseline, the touch time and down position refresh at most every 50 ms.
                    if (!pinchHandled && System.currentTimeMillis() - lastTouchTime > 50) {
                        lastTouchTime = System.currentTimeMillis()
                        downX = event.x
                        downY = event.y
                    }

                    applyPinchZoom()
                    lastTouchX = event.x.toInt()
                    if (mainTouchMode != -1 || cutSide != -1) {
                        velocityTracker.addMovement(event)
                        velocityTracker.computeCurrentVelocity(1000)
                        lastX = event.x
                        if (lastX <= baseOffset || lastX >= screenWidth - baseOffset) {
                            if (!isAutoScrolling) {
                                startAutoScroll()
                            }
                        } else {
                            stopAutoScroll()
                            moveTracks(event.x.toInt())
                        }
                    }
                }
                StringBuilder("move ++++++++++ x: ").append(event.x).append("  y: ").append(event.y)
                LogUtils.debug("you1111111")
            }
        }
        // The event is consumed while autoScrollEnabled is false, which keeps the scroll view from
        // scrolling during a pinch. Lifting any finger sets it back to true, so normal scrolling
        // resumes.
        return !autoScrollEnabled
    }

    private fun applyPinchZoom() {
        // Each detected pinch step is applied once. dragStartX is reset to 0 on both branches, so
        // later moves do nothing until a new step is detected.
        when (dragStartX) {
            1 -> {
                scaleBaseX = 1.0f
                var scaleFactor = -1
                var i = 0
                // If zoomProportion is not in snapPoints, or has no neighbour on that side,
                // scaleFactor stays -1 and the zoom is unchanged.
                while (i < snapPoints.size) {
                    if (snapPoints[i] == zoomProportion) {
                        if (i > 0) {
                            scaleFactor = snapPoints[i - 1]
                            // scaleBaseX is the ratio of the current zoom to the target snap
                            // value. It is used to predict the new scroll offset.
                            scaleBaseX = zoomProportion.toFloat() / scaleFactor
                        }
                        break
                    }
                    i++
                }
                if (scaleFactor != -1 && scaleFactor != zoomProportion) {
                    zoomProportion = scaleFactor
                    val originalScrollOffset = scrollOffset
                    // When scaling leaves the integer offset unchanged, updateZoom(true) runs
                    // directly. An offset of 0 always takes this path. Any other result first
                    // calls setScroller(true).
                    if (originalScrollOffset == (originalScrollOffset * scaleBaseX).toInt()) {
                        updateZoom(true)
                    } else {
                        thumbsLayout.setScroller(true)
                        updateZoom(false)
                    }
                }
                dragStartX = 0
                return
            }
            2 -> {
                scaleBaseX = 1.0f
                var scaleFactor = -1
                var i = 0
                while (i < snapPoints.size) {
                    if (snapPoints[i] == zoomProportion) {
                        if (snapPoints.size > i + 1) {
                            scaleFactor = snapPoints[i + 1]
                            scaleBaseX = zoomProportion.toFloat() / scaleFactor
                        }
                        break
                    }
                    i++
                }
                if (scaleFactor != -1 && scaleFactor != zoomProportion) {
                    val mainTrackWidth = getMainTrackWidth()
                    val scaledWidth = mainTrackWidth * scaleBaseX

                    // The step is accepted only if the scaled width reaches maxDragPx or ends up
                    // closer to it. For example, width 1000, ratio 0.5 and maxDragPx 600 give 500.
                    // The gap of 100 is smaller than 400, so the step is taken.
                    if (scaledWidth >= maxDragPx || abs(maxDragPx - scaledWidth) < abs(maxDragPx - mainTrackWidth)) {
                        zoomProportion = scaleFactor
                        val originalScrollOffset2 = scrollOffset
                        if (originalScrollOffset2 == (originalScrollOffset2 * scaleBaseX).toInt()) {
                            updateZoom(true)
                        } else {
                            thumbsLayout.setScroller(true)
                            updateZoom(false)
                        }
                    }
                }
                dragStartX = 0
            }
        }
    }

    private fun moveTracks(x: Int) {
        StringBuilder("scrollX: ").append(scrollX).append(" endXDistance: ").append(scrollOffset)
        LogUtils.debug("cutThumbnailOrAudio")
        when (mainTouchMode) {
            0 -> {
                dragging = true
                // On the left edge, moving right gives a positive offset.
                dragOffset = x - lastDragX
                setVideoEditLeftWidth(dragOffset)
                mainTrack?.resizeVideo(hoverIndex, dragOffset, true, lastTouchX)
            }
            1 -> {
                dragging = true
                // On the right edge the sign is reversed. A drag toward the clip's middle is then
                // positive on both edges.
                dragOffset = lastDragX - x
                mainTrack?.resizeVideo(hoverIndex, dragOffset, false, lastTouchX)
            }
        }
        when (cutSide) {
            0 -> {
                dragOffset = x - lastDragX
                secondaryTrack?.updateTrackParam(pendingCount, cutSide, dragOffset)
            }
            1 -> {
                dragOffset = lastDragX - x
                secondaryTrack?.updateTrackParam(pendingCount, cutSide, dragOffset)
            }
        }
        // This is updated after both track kinds have used it, so the next call measures from this
        // event's x.
        lastDragX = x
    }

    override fun fling(velocityX: Int) {
        // Fling velocity is doubled before the standard fling runs.
        super.fling(velocityX * 2)
    }

    private fun startAnimation(startValue: Long, endValue: Long) {
        // Only one animator runs at a time. A call made while one is held is ignored.
        if (animator == null) {
            // Both ends are divided by 1000 and by density, and the duration is their difference
            // divided by density. For example, 0 to 2000 at density 2 animates 0 to 1.0 over 1000
            // ms.
            animator = ValueAnimator.ofFloat(startValue / 1000f / density, endValue / 1000f / density).apply {
                duration = ((endValue - startValue) / density).toLong()
                interpolator = LinearInterpolator()
                addUpdateListener { animation ->
                    scaleValue = animation.animatedValue as Float
                    adjustedWidth = scaleValue * zoomFactor2
                    // The scroll position follows each animated value.
                    scrollTo(adjustedWidth.toInt(), 0)
                }
            }
            animator?.start()
        }
    }

    fun animateTime(startValue: Long, endValue: Long) {
        // A call with a negative time is ignored.
        if (startValue >= 0L && endValue >= 0L) {
            startAnimation(startValue, endValue)
        }
    }

    fun setTransitionType(type: Int) {
        // Only indices 1 up to the clip count are changed, so index 0 never receives a transition.
        mainTrack?.takeIf { it.selectedTransitionIndex > 0 && it.selectedTransitionIndex < it.videoInformations.size }?.also {
            it.setTransitionType(type, it.selectedTransitionIndex)
            it.updateThumbnailLayoutWidth(true)
        }
    }

    fun setTransitionTime(time: Float) {
        mainTrack?.takeIf { it.selectedTransitionIndex > 0 && it.selectedTransitionIndex < it.videoInformations.size }?.also {
            it.setTransitionTime(time, it.selectedTransitionIndex)
            it.updateThumbnailLayoutWidth(true)
        }
    }

    fun refreshTracks() {
        // The main selection is cleared only if something on the main track is visible or pending.
        // The same applies to the secondary selection with scaleEnabled or a pendingCount of 0 or
        // more.
        if (fullyVisible || mainPending) {
            mainTrack?.cancelSelect()
        }
        if (scaleEnabled || pendingCount >= 0) {
            secondaryTrack?.deselectTrack()
        }
    }

    fun setOnTransitionChangeListener(listener: OnTransitionListener?) {
        trackListener = listener
    }

    fun setOnVideoChangeListener(listener: OnVideoListener?) {
        trackFlagListener = listener
    }

    /**
     * An index of -1 means no item. These entries are discarded whenever a touch ends.
     */
    class ScrollState {
        var index = -1
        var changed = false
    }

    interface PositionListener {
        fun onPositionChanged(position: Int)
    }

    companion object
}
