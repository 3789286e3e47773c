package com.jalnerel.onecut.home.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.home.view.listener.AudioTrackChangeListener
import com.jalnerel.onecut.home.view.listener.EditScrollCallback
import com.jalnerel.onecut.home.view.listener.OnSaveOperatingDataListener
import com.jalnerel.onecut.home.view.listener.OnSelectChangeListener
import com.jalnerel.onecut.home.view.listener.OnTransitionListener
import com.jalnerel.onecut.home.view.listener.OnVideoListener
import com.jalnerel.onecut.home.view.listener.SoundAmplitudeListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.maintrack.view.ThumbnailLayout
import com.jalnerel.onecut.home.view.secondarytrack.SecondaryTrackManager
import com.picas.onecut.R

class CustomEditScroller : HorizontalScrollView, View.OnTouchListener, TrackClickListener,
    EditScrollCallback, MainTrackView.TrackHost, SecondaryTrackManager.SecondaryTrackListener {

    interface PositionListener {

        fun onPositionChanged(position: Int)
    }

    class ScrollState {

        var changed = false
        /**
         * -1 means no index has been recorded.
         */
        var index = -1
    }

    companion object

    private var upLineShowHideAnim: ValueAnimator? = null
    private var gestureDetector: GestureDetector? = null
    private var lastX: Float = 0f
    private var lastY: Float = 0f
    private var lastTouchTime: Long = 0
    private var scaleValue = 0f
    private var moveDistanceX = 0
    private var moveDistanceY = 0
    private var itemSpan = 0f
    private var lastEvent: MotionEvent? = null
    private var autoScrolling = false
    private var autoScrollSpeed = 0f
    private lateinit var thumbsLayout: ThumbnailLayout
    var scrollOffset = 0
    private var pinchCenterX = 0f
    private var pinchCenterY = 0f
    private var pinchScale = 0f
    private var dragOffsetX = 0f
    private var placeholderParams: ViewGroup.LayoutParams? = null
    private var placeholderWidth = 0
    // 选中变化监听
    private var positionListener: OnSelectChangeListener? = null
    private var scrollRange = 0
    private var scrollWidthLimit = 0
    private lateinit var videoEditLeftView: View
    private lateinit var videoEditLayout: LinearLayout
    private lateinit var placeholderView: View
    private var dragging = false
    private var trackListener: OnTransitionListener? = null
    private var trackFlagListener: OnVideoListener? = null
    private lateinit var mAdjustVideoPositionLayout: FrameLayout
    private lateinit var mSecondaryTrackEditLayout: FrameLayout
    private lateinit var secondaryTotalLayout: LinearLayout
    private var trackDragging = false
    private var soundAmplitudeListener: SoundAmplitudeListener? = null
    private var audioTrackChangeListener: AudioTrackChangeListener? = null
    private var actionListener: OnSaveOperatingDataListener? = null
    private var dragOffset = 0
    private var pinchStartDistance = 0f
    private var pinchDistance = 0f
    var contentWidth = 0f
    var mainPending = false
    var secondaryPending = false
    var mainTrack: MainTrackView? = null
    var secondaryTrack: SecondaryTrackManager? = null
    var scaleEnabled = false
    var fitEnabled = false
    var scaleValue2 = 0f
    private var positionListener2: PositionListener? = null
    private val edgeInset = DensityUtils.dpToPx(OneCut.appContext(), 24F)
    /**
     * Kept in ascending order.
     */
    private val snapPoints = arrayListOf(1, 2, 3, 5, 10, 15, 30, 60, 90, 150, 300, 450, 900, 1800)
    private var isPointUp = true
    val defaultUnitCount = 30
    var unitCount = defaultUnitCount
    // 速度追踪器
    private var velocityTracker: VelocityTracker = VelocityTracker.obtain()
    private var touchX = -1f
    private var touchY = -1f
    // 自动滚动速度上限
    private val maxAutoScrollSpeed = DensityUtils.dpToPxInt(context, 24)
    private val screenWidth = DensityUtils.getScreenSize(context).x
    private val halfScreenWidth = screenWidth / 2
    var tailSpace = DensityUtils.dpToPxInt(context, 72)
    val unitWidth = DensityUtils.dpToPx(context, 50F)
    val trackHeight = DensityUtils.dpToPxInt(context, 39)
    private val trackAreaTop = DensityUtils.dpToPxInt(context, 66)
    private val trackAreaBottom = DensityUtils.dpToPxInt(context, 103)
    private val edgeLineHeight = DensityUtils.dpToPxInt(context, 1)
    private val lineThickness = DensityUtils.dpToPxInt(context, 3)
    /**
     * Thirty units of 50dp each, so 1500dp of content by default.
     */
    val defaultContentWidth = defaultUnitCount * unitWidth
    /**
     * tailSpace plus one unit: 72dp + 50dp = 122dp. The Int plus Float sum makes this a Float.
     */
    var tailWidth = tailSpace + unitWidth
    // 两侧留白宽度
    private val edgeWidth = halfScreenWidth - maxAutoScrollSpeed
    private var edgeOffset = edgeWidth
    var mainTouchMode = -1
    var hoverIndex = -1
    var dragIndex = -1
    private var lastTouchX = -1
    private var touchIndex = -1
    private var selectedId = ""
    private var secondaryTouchIndex = -1
    var pressIndex = -1
    var autoScroll = true
    private var moveStep = 1
    var zoomScale = 1f
    private var cutting = true
    private var startIndex = -1
    private var endIndex = -1
    private val scrollStates = ArrayList<ScrollState>()
    private var scaleBase = 1f
    private var pendingIndex = -1
    private var maxDragPx = DensityUtils.dpToPxInt(context, 250)
    private val autoScrollRunnable = AutoScrollRunnable(this)
    private val timelineProgressRunnable = TimelineProgressRunnable(this)

    /**
     * Every constructor runs initScroller, so gestures and the initial zoom are always set up.
     */
    constructor(context: Context) : super(context) { initScroller() }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initScroller() }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initScroller()
    }

    private fun startAutoScroll() {
        autoScrolling = true
        // Speed is the magnitude of the velocity last computed on velocityTracker, so it is never
        // negative and auto-scrolling only moves toward larger scrollX.
        autoScrollSpeed = Math.abs(velocityTracker.xVelocity)
        // Capped at 24dp per tick; at density 3 that is 72px every 10ms.
        if (autoScrollSpeed > maxAutoScrollSpeed) {
            autoScrollSpeed = maxAutoScrollSpeed.toFloat()
        }
        // The first step waits 100ms, and later steps repeat every 10ms. handler is only non-null
        // while the view is attached.
        handler.postDelayed(autoScrollRunnable, 100)
    }

    private fun stopAutoScroll() {
        // Does nothing unless an auto-scroll is running. touchX is copied so later moves continue
        // from where the auto-scroll stopped.
        if (autoScrolling) {
            lastTouchX = touchX.toInt()
            autoScrolling = false
            autoScrollSpeed = 0f
            handler.removeCallbacks(autoScrollRunnable)
        }
    }

    /**
     * 设置2个轨道选择监听
     *
     * @param listener OnSelectChangeListener
     */
    fun setOnSelectChangeListener(listener: OnSelectChangeListener) {
        positionListener = listener
        // Before setVideoEditScroller runs, both tracks are null and only the field is stored.
        mainTrack?.setOnSelectChangeListener(listener)
        secondaryTrack?.setOnSelectChangeListener(listener)
    }

    private fun initScroller() {
        overScrollMode = View.OVER_SCROLL_NEVER
        setHorizontalScrollBarEnabled(false)
        setOnTouchListener(this)
        gestureDetector = GestureDetector(getContext(), GestureListener())
        // itemSpan starts at one unit width before updateZoom runs.
        itemSpan = unitWidth
        updateZoom(true)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setVideoEditScroller(videoEditScroller: CustomEditScroller) {
        // Views are looked up in the given scroller, not in this one. This method must run before
        // any use of the lateinit layout fields.
        thumbsLayout = videoEditScroller.findViewById<View>(R.id.fk) as ThumbnailLayout
        videoEditLayout = videoEditScroller.findViewById<View>(R.id.mt) as LinearLayout
        mSecondaryTrackEditLayout = videoEditScroller.findViewById<View>(R.id.jk) as FrameLayout
        placeholderView = videoEditScroller.findViewById<View>(R.id.hc)
        mAdjustVideoPositionLayout = videoEditScroller.findViewById<View>(R.id.a9) as FrameLayout
        secondaryTotalLayout = videoEditScroller.findViewById<View>(R.id.jn) as LinearLayout
        videoEditLeftView = videoEditScroller.findViewById<View>(R.id.mu)
        val mVideoEditRightView = videoEditScroller.findViewById<View>(R.id.mv)
        val audioEditRightView = videoEditScroller.findViewById<View>(R.id.b4)
        var lp = audioEditRightView.layoutParams
        if (lp != null) {
            // The right-hand edge views are sized to edgeWidth and 1dp tall. They get new
            // FrameLayout params when none are set.
            lp.width = edgeWidth
            lp.height = edgeLineHeight
        } else {
            lp = FrameLayout.LayoutParams(edgeWidth, edgeLineHeight)
        }
        audioEditRightView.layoutParams = lp
        resetVideoEditLeftView()
        lp = mVideoEditRightView.layoutParams
        if (lp != null) {
            lp.width = edgeWidth
            lp.height = edgeLineHeight
        } else {
            lp = FrameLayout.LayoutParams(edgeWidth, edgeLineHeight)
        }
        thumbsLayout.setOnScrollerListener(object : ThumbnailLayout.ScrollerListener {
            override fun onScroll() {
                // Converts the stored offset by scaleBase; scrollOffset 200 with scaleBase 1.5
                // scrolls to 300.
                scrollTo((scrollOffset * scaleBase).toInt(), 0)
            }
        })
        mVideoEditRightView.layoutParams = lp
        // The listener fields are passed with the values they hold at this moment. A listener that
        // is still null here reaches the track as null.
        mainTrack = MainTrackView(
            thumbsLayout as FrameLayout,
            mAdjustVideoPositionLayout,
            this,
            trackFlagListener,
            trackListener,
            soundAmplitudeListener
        )
        mainTrack?.setOnPressTrackListener(this)
        secondaryTrack = SecondaryTrackManager(
            mSecondaryTrackEditLayout,
            this,
            audioTrackChangeListener,
            soundAmplitudeListener
        )
        secondaryTrack?.setOnClickSecondaryTrack(this)
    }

    // 自动滚动
    private class AutoScrollRunnable(private val scroller: CustomEditScroller) : Runnable {

        override fun run() {
            // Checked on every tick, so a step already posted ends the loop once stopAutoScroll
            // clears the flag.
            if (!scroller.autoScrolling) {
                return
            }
            scroller.scrollBy(scroller.autoScrollSpeed.toInt(), 0)
            scroller.handler.postDelayed(this, 10)
        }
    }

    private class TimelineProgressRunnable(private val scroller: CustomEditScroller) : Runnable {

        override fun run() {
            // Advances half the auto-scroll cap every 10ms, for example 36px at density 3. It
            // never stops itself and keeps reposting until its callbacks are removed.
            scroller.scrollTo(scroller.scrollX + scroller.maxAutoScrollSpeed / 2, 0)
            scroller.handler.postDelayed(this, 10)
        }
    }
}
