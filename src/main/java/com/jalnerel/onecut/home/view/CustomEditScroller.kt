/*
 * Drives a scrolling video-editing timeline with one main video track and a band of secondary
 * audio, picture and text tracks, turning touches into scrolling, pinch zoom, trimming, edge cuts
 * and drag reordering. onTouch gives each event to a GestureDetector first, then acts on shared
 * flags such as trackDragging, trimSide, cutSide and autoScrollEnabled that the track callbacks
 * set. onScrollChanged copies scrollX into scrollOffset, realigns both tracks and reports a time
 * position. setVideoEditScroller must run first, since it resolves the lateinit views and builds
 * mainTrack and secondaryTrack. Saved snapshots come back through updateMainTrack and
 * handleTrackEvent, keyed by operation codes.
 */
package com.jalnerel.onecut.home.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.syretor.android.framework.log.LogUtil
import com.syretor.android.framework.log.LogUtils
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.home.utils.BitmapCacheUtils
import com.jalnerel.onecut.home.view.information.MainTrackInformation
import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation
import com.jalnerel.onecut.home.view.information.TotalInformation
import com.jalnerel.onecut.home.view.listener.AudioTrackChangeListener
import com.jalnerel.onecut.home.view.listener.EditScrollCallback
import com.jalnerel.onecut.home.view.listener.OnSaveOperatingDataListener
import com.jalnerel.onecut.home.view.listener.OnSelectChangeListener
import com.jalnerel.onecut.home.view.listener.OnTransitionListener
import com.jalnerel.onecut.home.view.listener.OnVideoListener
import com.jalnerel.onecut.home.view.listener.SoundAmplitudeListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.maintrack.video.ThumbnailView
import com.jalnerel.onecut.home.view.maintrack.view.ThumbnailLayout
import com.jalnerel.onecut.home.view.secondarytrack.SecondaryTrackManager
import com.jalnerel.onecut.home.view.secondarytrack.audio.AudioTrackManager
import com.jalnerel.onecut.home.view.secondarytrack.picture.PictureTrackManager
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackIconView
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.nativelib.media.MediaController
import com.jalnerel.onecut.utils.tumb.helper.thumbs.ThumbsHelper
import com.picas.onecut.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Acts as host for both track objects. It implements their listener interfaces, so MainTrackView
 * and SecondaryTrackManager report presses, selections, trims and cuts straight back into the
 * fields below. It is also its own OnTouchListener, so onTouch can stop the scroll view from
 * scrolling while an edit gesture is under way.
 */
class CustomEditScroller : HorizontalScrollView, View.OnTouchListener, TrackClickListener,
    EditScrollCallback, MainTrackView.TrackHost, SecondaryTrackManager.SecondaryTrackListener {

    /**
     * Receives the raw horizontal scroll position in pixels. onScrollChanged calls the instance
     * registered through setScrollerCallback on every scroll change, including scrolls driven by
     * the playback animator.
     */
    interface PositionListener {

        fun onPositionChanged(position: Int)
    }

    /**
     * One candidate recorded by onTrackTouched when a touch lands on overlapping secondary tracks.
     * onSingleTapUp hands the list to cycleSecondarySelection. The list is emptied on finger up or
     * cancel and when a secondary long press starts a drag.
     */
    class ScrollState {

        /**
         * Whether the reporting track was already selected when touched. cycleSecondarySelection
         * looks for the first true entry to decide which track comes next.
         */
        var changed = false
        /**
         * Position of the secondary track in the manager's list. cycleSecondarySelection skips
         * values below 0 or past the last track when it raises icons.
         */
        var index = -1
    }


    private var upLineShowHideAnim: ValueAnimator? = null
    /**
     * Created in initScroller and given every event at the start of onTouch. GestureListener
     * therefore sets its onDown state (lastEvent, lastDragX, the press hit-test) before the action
     * switch handles the same ACTION_DOWN.
     */
    private var gestureDetector: GestureDetector? = null
    /**
     * Last finger position in view coordinates during a drag. onTrimEnded uses lastX to keep the
     * trimmed edge where the finger was, and stopAutoScroll copies it into lastTouchX.
     */
    var lastX: Float = 0f
    var lastY: Float = 0f
    /**
     * Time in milliseconds of the last pinch measurement or single-finger sample. ACTION_MOVE
     * compares against it, so pinch distance is judged at most once per 50 ms.
     */
    private var lastTouchTime: Long = 0
    private var moveDistanceX = 0
    private var moveDistanceY = 0
    /**
     * Copy of the latest ACTION_DOWN, taken with MotionEvent.obtain in onDown. onTrimStarted,
     * onTrackPositionChanged and startTrackDrag seed the velocity tracker with it. Finger up or
     * cancel recycles it and sets it to null.
     */
    private var lastEvent: MotionEvent? = null
    /**
     * True from startAutoScroll until stopAutoScroll. It keeps ACTION_MOVE from posting the
     * auto-scroll runnable a second time while one is running, and startScrolling posts it again
     * only while this is set.
     */
    private var autoScrolling = false
    var autoScrollSpeed = 0f
    /**
     * Resolved in setVideoEditScroller. Its width is the right bound for the touch hit-tests in
     * the companion object, and its onScroll listener applies the scaleBaseX rescale after a pinch
     * step.
     */
    private lateinit var thumbsLayout: ThumbnailLayout
    /**
     * Copy of scrollX written by onScrollChanged, so it catches up with a scrollTo only when that
     * callback runs. scrollToMiddle sets it directly to 0.
     */
    var scrollOffset = 0
    private var pinchCenterX = 0f
    private var pinchCenterY = 0f
    private var dragOffsetX = 0f
    private var placeholderParams: ViewGroup.LayoutParams? = null
    private var placeholderWidth = 0
    // 选中变化监听
    var positionListener: OnSelectChangeListener? = null
    var scrollRange = 0
    private var scrollWidthLimit = 0
    private lateinit var videoEditLayout: LinearLayout
    /**
     * Set by moveTracks while a main-track edge is being trimmed. onScrollChanged uses it up on
     * the next scroll change: it skips alignTrackScroll for that change and clears the flag.
     */
    private var dragging = false
    /**
     * trackListener and trackFlagListener are handed to MainTrackView when setVideoEditScroller
     * builds it. Their setters must run before that call for the track to get them.
     */
    private var trackListener: OnTransitionListener? = null
    private var trackFlagListener: OnVideoListener? = null
    private lateinit var mAdjustVideoPositionLayout: FrameLayout
    private lateinit var mSecondaryTrackEditLayout: FrameLayout
    /**
     * True from a long press on a track (startTrackDrag) until finger up or cancel. While it is
     * set, ACTION_MOVE moves the pressed item or hands over to edge auto-scroll instead of
     * measuring a pinch.
     */
    var trackDragging = false
    private var soundAmplitudeListener: SoundAmplitudeListener? = null
    private var audioTrackChangeListener: AudioTrackChangeListener? = null
    private var actionListener: OnSaveOperatingDataListener? = null
    /**
     * Pixel change between the current and the previous move x. moveTracks picks the sign per
     * edge, and onDown resets it to 0.
     */
    private var dragOffset = 0
    private var pinchStartDistance = 0f
    private var pinchDistance = 0f
    var contentWidth = 0f
    var transitionSelected = false
    var secondaryPending = false
    /**
     * mainTrack and secondaryTrack are built in setVideoEditScroller. Before that they are null,
     * and most public methods here then return early or do nothing through safe calls.
     */
    var mainTrack: MainTrackView? = null
    var secondaryTrack: SecondaryTrackManager? = null
    var secondarySelected = false
    var fitEnabled = false
    var scaleValue2 = 0f
    private var positionListener2: PositionListener? = null
    /**
     * Width of the band at each screen edge where a drag hands over to auto-scroll. At density 3
     * it is 72 px, so on a 1080 px screen a finger at x 72 or less, or at 1008 or more, starts
     * auto-scroll.
     */
    val edgeInset = DensityUtils.dpToPx(context, 24F)
    /**
     * Allowed zoomProportion values in rising order. A pinch moves one step: spreading goes to the
     * smaller neighbour and pinching to the larger, so from 30 a spread gives 15 and a pinch gives
     * 60. A zoomProportion that is not in this list matches no entry, and pinches then leave it
     * unchanged.
     */
    private val snapPoints = arrayListOf(1, 2, 3, 5, 10, 15, 30, 60, 90, 150, 300, 450, 900, 1800)
    /**
     * False from onDown until finger up or cancel. onScrollChanged posts settleRunnable only while
     * this is true, and the runnable checks it again when it runs, so scrolls during a touch do
     * not start the settle step.
     */
    private var isPointUp = true
    /**
     * Initial zoomProportion. Together with unitWidth it sets defaultContentWidth, which becomes
     * baseScale.
     */
    val defaultUnitCount = 30
    // 速度追踪器
    private var velocityTracker: VelocityTracker = VelocityTracker.obtain()
    // 自动滚动速度上限
    private val maxAutoScrollSpeed = DensityUtils.dpToPxInt(context, 24)
    /**
     * Screen width in pixels, not this view's width. The auto-scroll edge bands and the right
     * hit-test bound are measured against it.
     */
    val screenWidth = DensityUtils.getScreenSize(context).x
    private val halfScreenWidth = screenWidth / 2
    var tailSpace = DensityUtils.dpToPxInt(context, 72)
    /**
     * With defaultUnitCount 30, baseScale is 30 unitWidths. At zoom 30 and speed 1, one second of
     * animator time therefore scrolls exactly one unitWidth.
     */
    val unitWidth = DensityUtils.dpToPx(context, 50F)
    val trackHeight = DensityUtils.dpToPxInt(context, 39)
    /**
     * trackAreaTop and trackAreaBottom bound the vertical band of the main track in view
     * coordinates. endDistance and itemSpan start at these values, and onTrackSelected moves them
     * when the secondary area changes height.
     */
    private val trackAreaTop = DensityUtils.dpToPxInt(context, 66)
    private val trackAreaBottom = DensityUtils.dpToPxInt(context, 103)
    /**
     * Used as the height of the left and right edge views and as the width of the placeholder
     * view.
     */
    private val edgeLineHeight = DensityUtils.dpToPxInt(context, 1)
    private val lineThickness = DensityUtils.dpToPxInt(context, 3)
    /**
     * 30 unitWidths. At 50 px per unit this is 1500 px, the value baseScale takes.
     */
    val defaultContentWidth = defaultUnitCount * unitWidth
    var tailWidth = tailSpace + unitWidth
    // 两侧留白宽度
    private val edgeWidth = halfScreenWidth - maxAutoScrollSpeed
    private var edgeOffset = edgeWidth
    var dragIndex = -1
    /**
     * Finger x as an integer, -1 before the first down. ACTION_MOVE updates it just before calling
     * moveTracks, which passes it to resizeVideo.
     */
    private var lastTouchX = -1
    private var selectedId = ""
    /**
     * Type of the track that reported a press in this touch: 0 or 1 for main-track clips, 2, 3 or
     * 4 for audio, picture or text secondary tracks, and -1 for none. Finger up and cancel reset
     * it.
     */
    var secondaryTouchIndex = -1
    var pressIndex = -1
    private var moveStep = 1
    var zoomScale = 1f
    /**
     * True after finger up or cancel. onSecondaryTrackPressed and onTrackPositionChanged clear it,
     * and handleTransitionTouch deselects secondary tracks only while it is true.
     */
    private var cutting = true
    private var startIndex = -1
    private var endIndex = -1
    private var pendingIndex = -1
    /**
     * 250 dp target for the main track width when a pinch moves to a larger zoomProportion.
     * applyPinchZoom shows how a step is accepted.
     */
    private var maxDragPx = DensityUtils.dpToPxInt(context, 250)
    /**
     * Both runnables receive this view. startAutoScroll and startScrolling post autoScrollRunnable
     * and stopAutoScroll removes it. autoScroll posts timelineProgressRunnable once a scroll
     * settles.
     */
    private val autoScrollRunnable = AutoScrollRunnable(this)
    private val timelineProgressRunnable = TimelineProgressRunnable(this)

    /**
     * Holder shared by resetVideoEditLeftView, setVideoEditLeftWidth and setPlaceholderViewHeight.
     * Each reads the target view's params into it first, so it only refers to the view handled
     * last.
     */
    private var mLeftLayoutParams: ViewGroup.LayoutParams? = null
    private var leftViewWidth = 0
    private lateinit var mVideoEditLeftView: View
    private lateinit var mPlaceholderView: View
    /**
     * Pixels of scroll per animator unit: baseScale / zoomProportion × playbackSpeed. updateZoom
     * and setPlaySpeed recompute it. At zoom 30 and speed 1 it equals one unitWidth.
     */
    @JvmField
    var mLayoutWidth: Float = 0f
    /**
     * While this is true, onScrollChanged does not post settleRunnable.
     */
    @JvmField
    var mIsRemovingVideoTrack: Boolean = false
    private var mScrollerCallback: PositionListener? = null


    /**
     * Current zoom step, which pinches can only move when it is one of snapPoints. A larger value
     * packs more time into fewer pixels, since mLayoutWidth is divided by it.
     */
    @JvmField
    var zoomProportion = defaultUnitCount
    /**
     * Top of the main-track touch band. The hit-tests subtract it from y to get a y within the
     * track.
     */
    @JvmField
    var endDistance = trackAreaTop
    @JvmField
    val initialWidth = 0
    private val leftViewHeight = edgeLineHeight
    /**
     * Divisor in the position report: onScrollChanged and finger up both report scrollOffset /
     * baseScale × zoomProportion.
     */
    @JvmField
    val baseScale = defaultContentWidth
    /**
     * Bottom of the main-track touch band. It equals endDistance plus initialOffset after
     * initScroller and after each onTrackSelected.
     */
    @JvmField
    var itemSpan: Float = 0f
    private val leftPadding = edgeWidth

    /**
     * Posted 10 ms after a scroll change while the finger is up. Each change removes the pending
     * copy before posting, so at most one is queued, and onDown removes it outright. The isPointUp
     * check at run time returns early if a new touch has started since it was posted.
     */
    private val settleRunnable: Runnable = Runnable {
        StringBuilder("endXDistance: ")!!.append(scrollOffset).append(" mHalfScreenW: ").append(leftPadding).append(" mIsCutVideo: ").append(dragging).append(" mIsPointUp: ").append(isPointUp).append(" mIsRemovingVideoTrack: ").append(mIsRemovingVideoTrack).toString()

        if (!isPointUp){            //如果不是手指松开触发的，就不执行滑动到指定位置项
            return@Runnable
        }
        autoScroll()
    }

    /**
     * Ratio of the old to the new zoomProportion from the last pinch step, for example 2.0 for 30
     * to 15 and 0.5 for 30 to 60. The ThumbnailLayout onScroll listener multiplies scrollOffset by
     * it.
     */
    private var scaleBaseX: Float = 0f
    /**
     * Playback scroll animator. startAnimation ignores calls while it is non-null, and only
     * cancelAnimation sets it back to null.
     */
    private var animator: ValueAnimator? = null
    /**
     * onTouch returns the negation of this flag. Returning true from an OnTouchListener keeps the
     * event from reaching HorizontalScrollView.onTouchEvent, so clearing the flag freezes
     * scrolling during pinches, trims, cuts and track drags.
     */
    private var autoScrollEnabled = true

    var playbackSpeed: Float = 1.0f
    var minWidth = 0
    var defaultWidth = 0
    private var downY: Float = 0f
    var clipSelected: Boolean = false
    /**
     * Edge of a secondary track being cut. onTrackPositionChanged sets it and onTrackCleared
     * resets it to -1. The values 0 and 1 pick the sign of the delta in moveTracks.
     */
    private var cutSide = -1
    /**
     * Position of the secondary track last selected or being cut, -1 for none. Finger up uses it
     * to commit an edge cut.
     */
    var secondaryPosition: Int = -1
    /**
     * Zoom value at the last save. Finger up compares it with zoomProportion and reports code 24
     * through actionListener only when they differ. applyTotalInformation overwrites it so that a
     * restored zoom is not reported again.
     */
    private var dragOffset2: Int = zoomProportion
    var lastDragX: Int = 0
    private var downX: Float = 0f
    /**
     * Finger distance used as the pinch baseline. 0 means no baseline yet in this touch, since
     * onDown resets it, so the first two-finger move only records one.
     */
    private var flingOffset: Float = 0f
    /**
     * maxScale, pinchScale, minScale and dragScale hold the pinch arithmetic of the last
     * two-finger move: the change in distance, the distance ratio, the current distance and the x
     * difference.
     */
    private var maxScale: Float = 0f
    private var pinchScale: Float = 0f
    private var minScale: Float = 0f
    private var dragScale: Float = 0f
    /**
     * 20 dp, the smallest change in finger distance that counts as a pinch step. At density 3 that
     * is 60 px.
     */
    private val startOffset = DensityUtils.dpToPx(context, 20f)
    // 1 when the fingers spread apart, 2 when they pinch together, 0 when idle
    private var dragStartX: Int = -1
    private var dragStartName = 0
    /**
     * Overlapping secondary tracks reported during the current touch, one ScrollState each.
     */
    private val pendingItems = ArrayList<ScrollState>()
    /**
     * Last value produced by the animator, in animator units. The scroll x is this value times
     * mLayoutWidth.
     */
    var scaleValue: Float = 1.0f
        private set
    /**
     * True while an animator object is held. This includes an animation that has finished but that
     * cancelAnimation has not yet cleared.
     */
    fun isAnimating(): Boolean = this.animator != null

    /**
     * Cancels and drops the playback animator so that startAnimation can build a new one. Does
     * nothing when none is held.
     */
    fun cancelAnimation() {
        if (isAnimating()) {
            animator?.cancel()
            animator = null
        }
    }
    /**
     * Scroll offset saved when a long press starts a main-track drag. Finger up scrolls back to it
     * and resets it to -1.
     */
    private var pendingPosition = -1
    private var dragOffsetX2 = 0f
    var trackStopped: Boolean = false

    var moveX: Float = 0f

    var currentScale: Float = 0f
    /**
     * Edge of the selected clip being trimmed: 0 for left, 1 for right, -1 for none. onTrimStarted
     * sets it and the end of onTrimEnded clears it.
     */
    var trimSide = -1
    /**
     * Index of the clip being trimmed, -1 after deselection. Finger up passes it to onTrimEnded.
     */
    var trimIndex = -1

    /**
     * Uuid last reported to onClipSelectionChanged. It detects a switch from one clip to another
     * while the selected state stays the same.
     */
    private var lastSelectedUuid: String? = null

    @JvmField
    var distanceX: Float = 0f
    // Container views
    private lateinit var mSecondaryTrackTotalLayout: LinearLayout
    // Layout params
    private var secondaryLayoutParams: ViewGroup.LayoutParams? = null

    // Primary / secondary timeline widths
    @JvmField
    val primaryItemWidth: Int = DensityUtils.dpToPx(context, 33)
    /**
     * Height of the secondary area while no secondary track is selected, 66 dp.
     * expandedSecondaryWidth, 3 × 33 dp = 99 dp, is used while one is selected.
     */
    private val collapsedSecondaryWidth: Int = trackAreaTop
    private val expandedSecondaryWidth: Int = primaryItemWidth * 3

    /**
     * Height of the main-track touch band: trackAreaBottom − trackAreaTop = 37 dp. itemSpan is
     * endDistance plus this value.
     */
    @JvmField
    val initialOffset: Float = (trackAreaBottom - trackAreaTop).toFloat()
    /**
     * Placeholder height while secondary tracks exist. onTracksAvailable uses
     * collapsedSecondaryWidth when none exist.
     */
    private val litePackNormalHeightPx: Int = 0
    var containerWidth = 0
    var middle = 0
    var currentOffset = 0
    var videoWidth = 0
    var offsetX = 0f

    private var cutPosition = 0

    private var indexPending = 0

    private var mX = 0
    private var intactTime = 0f

    private var pixelsPerSecond = 0

    // 最后一个缓存起始X位置
    private val lastCacheX = 0

    // 是否在触摸屏幕
    private var isTouch = false
    // 记录上一次触摸事件的x坐标
    private var mDownX = 0

    // 启动
    private var mStartX = "0"

    // 当前最大播放时间
    private var mCurrentMaxTime = 0f

    // 当前进度总时间
    private var mCurrentTotalTime = 0

    // 当前的播放时间
    private var currentPlayTime = 0f

    // 是否显示光标
    private var showCutWindow = false

    // 当前滑动停止状态
    private var currentState = 0

    // 设置全屏宽高
    private var fullWidth = 0

    // 是否完全展示
    private var isFullyVisible = false

    // 初始距离
    private var originalX = 0


    /**
     * Density, read once on first use; only maxDisplayLengthPx needs it.
     */
    private val displayDensity by lazy { resources.displayMetrics.density }

    // 关于主轨道
    val mainTrackWidth: Int
        get() = mainTrack?.totalWidth?.toInt() ?: 0

    // 缓存 mX
    private var cacheX = 0

    private var mPositionListener: PositionListener? = null

    fun setPositionListener(l: PositionListener?) {
        mPositionListener = l
    }

    /**
     * Whole-pixel form of edgeInset. The hit-tests take it off the touchable range at the ends of
     * the track.
     */
    private val edgeGap: Int = edgeInset.toInt()
    /**
     * scrollLimit and leftPadding2 are the left and right x bounds of the touchable main track on
     * screen. Each hit-test in the companion object recomputes them.
     */
    private var scrollLimit: Int = 0
    private var leftPadding2: Int = 0
    /**
     * Index of the track that reported a press in this touch, -1 for none. onTrackPressed keeps
     * the first press, and finger up resets it.
     */
    var pressSelectPosition = -1
    private var itemCount = 0
    private val framesPerUnit: Int = 0
    /**
     * Transition index last reported by onTransitionSelected, -1 for none. handleTransitionTouch
     * treats any other value as a selection to cancel.
     */
    private var fromIndex = -1


    /**
     * Each constructor ends in initScroller. Kotlin runs all property initializers before a
     * constructor body, so the dp sizes and snapPoints are already set when it runs.
     */
    constructor(context: Context) : super(context) { initScroller() }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initScroller() }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initScroller()
    }

    /**
     * ACTION_MOVE calls this only while autoScrolling is false, so one runnable chain runs per
     * visit to an edge band. Example at density 3: the cap is 72, so any finger speed above 72
     * px/s gives a speed of 72.
     */
    private fun startAutoScroll() {
        autoScrolling = true
        // Speed is the magnitude of the velocity last computed on velocityTracker, so it is never
        // negative; AutoScrollRunnable scrolls toward the edge the finger is at.
        autoScrollSpeed = Math.abs(velocityTracker.xVelocity)
        if (autoScrollSpeed > maxAutoScrollSpeed) {
            autoScrollSpeed = maxAutoScrollSpeed.toFloat()
        }
        // The first step waits 100ms, and later steps repeat every 10ms.
        postDelayed(autoScrollRunnable, 100)
    }

    /**
     * Called when the finger leaves the edge band, on finger up or cancel, on a new down, and from
     * onTrackUpdated.
     */
    private fun stopAutoScroll() {
        // Does nothing unless an auto-scroll is running. The finger x is copied so later moves continue
        // from where the auto-scroll stopped.
        if (autoScrolling) {
            lastTouchX = lastX.toInt()
            autoScrolling = false
            autoScrollSpeed = 0f
            removeCallbacks(autoScrollRunnable)
        }
    }

    /**
     * 设置2个轨道选择监听
     *
     * @param listener OnSelectChangeListener
     */
    fun setOnSelectChangeListener(listener: OnSelectChangeListener) {
        // If the tracks do not exist yet, only the field is set. setVideoEditScroller does not
        // pass this listener to the tracks it builds, so calling this after setVideoEditScroller
        // is what lets the tracks report selections.
        positionListener = listener
        mainTrack?.setOnSelectChangeListener(listener)
        secondaryTrack?.setOnSelectChangeListener(listener)
    }

    /**
     * Runs from every constructor. Both tracks are still null at this point, so updateZoom only
     * sets mLayoutWidth: baseScale / 30 × 1, which is one unitWidth.
     */
    private fun initScroller() {
        // Turns off the overscroll glow and hides the scroll bar.
        overScrollMode = View.OVER_SCROLL_NEVER
        setHorizontalScrollBarEnabled(false)
        // Registers onTouch, so it sees each event before the scroll view's own onTouchEvent and
        // can consume it.
        setOnTouchListener(this)
        gestureDetector = GestureDetector(getContext(), GestureListener())
        // itemSpan starts at the bottom of the main track band.
        itemSpan = trackAreaBottom.toFloat()
        updateZoom(true)
    }

    /**
     * Looks up the child views by id inside the given scroller, sizes the two end views to
     * edgeWidth by 1 dp, and builds both track objects with the listeners set so far. It must run
     * before the first touch, because onDown reads thumbsLayout, and before any method that needs
     * mainTrack or secondaryTrack.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setVideoEditScroller(videoEditScroller: CustomEditScroller) {
        thumbsLayout = videoEditScroller.findViewById<View>(R.id.fk) as ThumbnailLayout
        videoEditLayout = videoEditScroller.findViewById<View>(R.id.mt) as LinearLayout
        mSecondaryTrackEditLayout = videoEditScroller.findViewById<View>(R.id.jk) as FrameLayout
        mPlaceholderView = videoEditScroller.findViewById<View>(R.id.hc)
        mAdjustVideoPositionLayout = videoEditScroller.findViewById<View>(R.id.a9) as FrameLayout
        mSecondaryTrackTotalLayout = videoEditScroller.findViewById<View>(R.id.jn) as LinearLayout
        mVideoEditLeftView = videoEditScroller.findViewById<View>(R.id.mu)
        val mVideoEditRightView = videoEditScroller.findViewById<View>(R.id.mv)
        val audioEditRightView = videoEditScroller.findViewById<View>(R.id.b4)
        // Both end views get edgeWidth as their width. leftPadding has the same value, which is
        // why alignTrackScroll and the hit-tests subtract leftPadding from scrollOffset to get a
        // position on the main track.
        var lp = audioEditRightView.layoutParams
        if (lp != null) {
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
                // Converts the stored offset by scaleBase; scrollOffset 200 with scaleBaseX 1.5
                // scrolls to 300.
                scrollTo((scrollOffset * scaleBaseX).toInt(), 0)
            }
        })
        mVideoEditRightView.layoutParams = lp
        // MainTrackView receives trackFlagListener, trackListener and soundAmplitudeListener as
        // they stand now. Later calls to their setters only change the fields in this class.
        mainTrack = MainTrackView(
            thumbsLayout as FrameLayout,
            mAdjustVideoPositionLayout,
            this,
            trackFlagListener,
            trackListener,
            soundAmplitudeListener
        )
        // Presses on main-track clips come back to this view through onTrackPressed.
        mainTrack?.setOnPressTrackListener(this)
        // SecondaryTrackManager likewise receives audioTrackChangeListener and
        // soundAmplitudeListener only here, at construction.
        secondaryTrack = SecondaryTrackManager(
            mSecondaryTrackEditLayout,
            this,
            audioTrackChangeListener,
            soundAmplitudeListener
        )
        secondaryTrack?.setOnClickSecondaryTrack(this)
    }





    /**
     * Sets the left spacer back to leftPadding wide and 1 dp high, undoing any growth from
     * setVideoEditLeftWidth. onTrimEnded calls it whenever a trim ends.
     */
    private fun resetVideoEditLeftView() {
        mLeftLayoutParams = mVideoEditLeftView.layoutParams
        if (mLeftLayoutParams != null) {
            mLeftLayoutParams!!.width = leftPadding
            mLeftLayoutParams!!.height = leftViewHeight
        } else {
            mLeftLayoutParams = FrameLayout.LayoutParams(leftPadding, leftViewHeight)
        }
        mVideoEditLeftView.setLayoutParams(mLeftLayoutParams)
    }

    // Grows or shrinks the left view by the offset, never below leftPadding
    private fun setVideoEditLeftWidth(offset: Int) {
        // Example with leftPadding 468: width 500 and offset −20 give 480, while width 480 and
        // offset −30 give 468. If the view has no params yet, new ones at leftPadding are made and
        // the offset is ignored.
        mLeftLayoutParams = mVideoEditLeftView.layoutParams
        if (mLeftLayoutParams != null) {
            var i = leftPadding
            if (mLeftLayoutParams!!.width + offset >= leftPadding) {
                i = mLeftLayoutParams!!.width + offset
            }
            leftViewWidth = i
            mLeftLayoutParams!!.width = leftViewWidth
            mLeftLayoutParams!!.height = leftViewHeight
        } else {
            mLeftLayoutParams = FrameLayout.LayoutParams(leftPadding, leftViewHeight)
        }
        mVideoEditLeftView.setLayoutParams(mLeftLayoutParams)
    }

    /**
     * Registers the callback that onScrollChanged calls with the raw scroll x.
     */
    fun setScrollerCallback(callback: PositionListener?) {
        this.mScrollerCallback = callback
    }

    /**
     * Sets the placeholder to the given height and 1 dp wide. If the view has no layout params,
     * nothing changes.
     */
    private fun setPlaceholderViewHeight(height: Int) {
        mLeftLayoutParams = mPlaceholderView.layoutParams
        if (mLeftLayoutParams != null) {
            mLeftLayoutParams!!.height = height
            mLeftLayoutParams!!.width = leftViewHeight
            mPlaceholderView.setLayoutParams(mLeftLayoutParams)
        }
    }

    /**
     * Takes the value as given, without checking it against snapPoints. A value outside that list
     * leaves later pinches unable to step.
     */
    fun setZoomProportion(zoomProportion: Int) {
        this.zoomProportion = zoomProportion
        updateZoom(true)
    }

    /**
     * Applies zoomProportion to both tracks and recomputes mLayoutWidth; the animated flag is
     * passed only to the main track. Secondary tracks are rescaled only when their stored zoom
     * differs, so a repeated call with the same zoom only touches the main track and mLayoutWidth.
     */
    private fun updateZoom(animated: Boolean) {
        val trackManager: SecondaryTrackManager? = secondaryTrack
        if (trackManager != null) {
            val zoom = zoomProportion
            if (trackManager.zoomProportion != zoom) {
                // Secondary pixels per second is contentWidthDefault / zoom. It is copied to the
                // audio, picture and text controllers; the text controller stores it as
                // volumeScale.
                trackManager.pixelsPerSecond = trackManager.contentWidthDefault / zoom.toFloat()
                trackManager.audioController.pixelsPerSecond = trackManager.pixelsPerSecond
                trackManager.pictureController.pixelsPerSecond = trackManager.pixelsPerSecond
                trackManager.textController.volumeScale = trackManager.pixelsPerSecond
                // zoomScale is the old-to-new ratio, so it must read zoomProportion before that
                // field is overwritten with the new zoom further down; the widths and positions
                // below are rescaled relative to their current values.
                trackManager.zoomFactor = trackManager.zoomProportion / zoom.toFloat()
                // Rebuilt inside the loop as the largest right edge (currentX + width) over all
                // secondary tracks.
                trackManager.contentWidth = 0
                val count: Int = trackManager.mSecondaryTrackInformations.size

                // Rescale every secondary track to the new zoom and track the widest right edge
                for (index in 0 until count) {
                    // Writes through to the manager's currentInformation, so each track becomes
                    // the current one in turn during the loop.
                    trackManager.mInformation = trackManager.mSecondaryTrackInformations[index]
                    when (trackManager.mInformation.trackType) {
                        // Audio track. Only the part of a width above minWidth scales: width 130,
                        // minWidth 10 and factor 2 give (130 − 10) × 2 + 10 = 250. The x position
                        // scales the same way around startOffset, and cutFrontDistance scales in
                        // full.
                        2 -> {
                            val controller = trackManager.audioController
                            val information = trackManager.mInformation
                            val secondaryPixelsPerSecond = trackManager.pixelsPerSecond
                            val scale = trackManager.zoomFactor
                            controller.pixelsPerSecond = secondaryPixelsPerSecond
                            information.cutFrontDistance = information.cutFrontDistance * scale
                            information.defaultSecondaryTrackWidth = (information.defaultSecondaryTrackWidth - controller.minWidth) * scale + controller.minWidth
                            information.secondaryTrackWidth = (information.secondaryTrackWidth - controller.minWidth) * scale + controller.minWidth
                            controller.setIconWidth(information.secondaryTrackIconView, information.secondaryTrackWidth.toInt())
                            information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), controller.soundHeight)
                            val moveListener = controller.moveListener
                            if (moveListener != null) {
                                moveListener.onTrackXChanged(information, (information.secondaryTrackIconView.translationX - controller.startOffset) * scale + controller.startOffset)
                            }

                            // The waveform width covers the whole source length, intactTime ×
                            // pixels per second, whatever trimming has been done.
                            information.soundManager.setAmplitudeWidth((information.intactTime * controller.pixelsPerSecond).toInt())
                            information.soundManager.setZoom(zoom)
                        }

                        // Picture track. Width and x scale the same way as for audio; pictures
                        // have no cut or default-width fields to scale.
                        3 -> {
                            val controller = trackManager.pictureController
                            val information = trackManager.mInformation
                            val secondaryPixelsPerSecond = trackManager.pixelsPerSecond
                            val scale = trackManager.zoomFactor
                            controller.pixelsPerSecond = secondaryPixelsPerSecond
                            information.secondaryTrackWidth = (information.secondaryTrackWidth - controller.minWidth) * scale + controller.minWidth
                            controller.setIconWidth(information.secondaryTrackIconView, information.secondaryTrackWidth.toInt())
                            information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), controller.soundHeight)
                            val moveListener = controller.moveListener
                            if (moveListener != null) {
                                moveListener.onTrackXChanged(information, (information.secondaryTrackIconView.translationX - controller.startOffset) * scale + controller.startOffset)
                            }

                            information.soundManager.setZoom(zoom)
                        }

                        // Text track. doubleMargin takes the place of minWidth, initialX that of
                        // startOffset, and volumeScale serves as pixels per second.
                        4 -> {
                            val controller = trackManager.textController
                            val information = trackManager.mInformation
                            val secondaryPixelsPerSecond = trackManager.pixelsPerSecond
                            val scale = trackManager.zoomFactor
                            controller.volumeScale = secondaryPixelsPerSecond
                            information.secondaryTrackWidth = (information.secondaryTrackWidth - controller.doubleMargin) * scale + controller.doubleMargin
                            controller.resizeIcon(information.secondaryTrackIconView, information.secondaryTrackWidth.toInt())
                            information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), controller.soundHeight)
                            val moveListener = controller.positionListener
                            if (moveListener != null) {
                                moveListener.onTrackXChanged(information, (information.secondaryTrackIconView.translationX - controller.initialX) * scale + controller.initialX)
                            }

                            information.soundManager.setZoom(zoom)
                        }
                    }
                    // The right edge uses currentX as it stands after onTrackXChanged.
                    val currentX = trackManager.mInformation.currentX
                    val right = (currentX + trackManager.mInformation.secondaryTrackWidth).toInt()
                    if (trackManager.contentWidth < right) {
                        trackManager.contentWidth = right
                    }
                }

                // Storing the new zoom here makes a later call with the same zoom skip the whole
                // rescale block.
                trackManager.zoomProportion = zoom
                // With no tracks, contentWidth stays 0 and no width update is sent. Otherwise
                // contentWidth is cleared and updateTrackWidth receives the largest right edge.
                if (trackManager.contentWidth > 0) {
                    StringBuilder().append("mLayoutWidth: ").append(trackManager.contentWidth)
                    LogUtil.debug("zoomLayoutWidth")
                    val layoutWidth: Int = trackManager.contentWidth
                    trackManager.contentWidth = 0
                    trackManager.updateTrackWidth(layoutWidth, true)
                }
            }
        }

        // Sent on every call, whether or not the zoom changed.
        if (mainTrack != null) {
            // Offset passed to the main track is measured past leftPadding and never
            // negative: scroll 300 with width 500 gives 0, and scroll 700 gives 200.
            mainTrack!!.setZoomAndOffset(zoomProportion, if (scrollOffset >= leftPadding) scrollOffset - leftPadding else 0, animated)
        }

        // Pixel width scales with playbackSpeed and inversely with zoom: baseScale 1000, zoom 4,
        // playbackSpeed 2 gives 500.
        mLayoutWidth = baseScale / zoomProportion * playbackSpeed
    }

    /**
     * The update listener of a running animator reads mLayoutWidth on each frame. A speed change
     * therefore moves its scroll positions at once, while the animator keeps the value range and
     * duration it was built with.
     */
    fun setPlaySpeed(playSpeed: Float) {
        // Recomputes mLayoutWidth only when the value changes; the speed is stored in playbackSpeed.
        if (playSpeed != this.playbackSpeed) {
            this.playbackSpeed = playSpeed
            mLayoutWidth = baseScale / zoomProportion * playbackSpeed
        }
    }

    /**
     * Runs for every scroll change, including those from scrollTo, flings and the playback
     * animator. scrollOffset is updated first because alignTrackScroll, the secondary tracks and
     * both callbacks read it.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollOffset = l
        StringBuilder("endXDistance: ").append(scrollOffset).append(" mHalfScreenW: ").append(leftPadding).append(" mIsCutVideo: ").append(dragging).append(" mIsPointUp: ").append(isPointUp).append(" mIsRemovingVideoTrack: ").append(mIsRemovingVideoTrack).append(" isAutoScroller(): ").append(isAnimating())
        LogUtil.debug("onScrollChanged111")

        // Restart the delayed auto scroll after a manual scroll that ended with the finger up
        if (!isAnimating() && isPointUp && !mIsRemovingVideoTrack) {
            // Removing before posting keeps at most one settle pending while scroll changes keep
            // arriving.
            removeCallbacks(settleRunnable)
            postDelayed(settleRunnable, 10L)
        }

        // The first scroll change after moveTracks sets dragging skips the main-track alignment
        // and clears the flag. Other scroll changes align the main track with scrollOffset.
        if (!dragging)
            alignTrackScroll()
        else
            dragging = false
        if (secondaryTrack != null) {
            secondaryTrack!!.setScrollOffset(scrollOffset)
        }

        if (mScrollerCallback != null) {
            mScrollerCallback!!.onPositionChanged(l)
        }
        // While the animator is held, positionListener is not told. Example with baseScale 1500
        // and zoom 30: scrollOffset 750 gives 750 / 1500 × 30 = 15. This is the inverse of the
        // animator mapping, so a scroll the animator reached at time t ms reports t / 1000.
        if (positionListener != null && !isAnimating()) {
            positionListener!!.onScrollPositionChanged((scrollOffset / baseScale * zoomProportion))
        }

    }

    /**
     * Runs once the scroll has settled after the finger was lifted: reports the final position.
     */
    private fun autoScroll() {
        post(timelineProgressRunnable)
    }


    /**
     * Returns true, consuming the event, whenever autoScrollEnabled is false. GestureListener
     * handles down, tap and long press; this switch handles pointer up, finger up or cancel, and
     * moves.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // A null event is not consumed.
        if (event == null) {
            return false
        }
        StringBuilder("CustomEditScroller action: ").append(event.action)
        LogUtils.debug("qmxAudioCut")
        // Runs before the switch, so onDown, onSingleTapUp and onLongPress see the event first.
        gestureDetector?.onTouchEvent(event)
        // The mask keeps only the action code and drops the pointer-index bits of multi-touch
        // actions.
        when (event.action and 0xff) {
            // A finger leaving a pinch turns scrolling back on and clears the pending direction of
            // the zoom step.
            MotionEvent.ACTION_POINTER_UP -> {
                autoScrollEnabled = true
                dragStartX = 0
            }
            // Ends the touch: commits any drag, trim or cut, resets the press state and reports
            // the position. isPointUp is set before the commits, so scroll changes they cause can
            // schedule the settle step.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                LogUtils.debug("you9999")
                cutting = true
                isPointUp = true
                pendingItems.clear()
                stopAutoScroll()
                // Releases the copy of the down event; the next onDown takes a new one.
                lastEvent?.also {
                    it.recycle()
                    lastEvent = null
                }
                // A long-press drag was running and ends here.
                if (trackDragging) {
                    trackDragging = false
                    if (secondaryTouchIndex == 0 || secondaryTouchIndex == 1) {
                        // Scrolls back to the offset saved at the long press.
                        val pos = pendingPosition
                        if (pos >= 0) {
                            scrollTo(pos, 0)
                            pendingPosition = -1
                        }
                        mainTrack?.also { mainView ->
                            val index = pressSelectPosition
                            // The drop applies only to a valid pressed index. The floating row of
                            // thumbnails shown at the long press is hidden.
                            if (index >= 0 && index < mainView.videoInformations.size) {
                                mainView.trackContainer.visibility = View.INVISIBLE
                                // Move the dragged clip's position information to its drop position
                                val thumbnailManager = mainView.thumbnailManager
                                // Moves the pressed entry to its drop slot after telling the
                                // listener. Example with index 1 and target 3: [A, B, C, D] loses
                                // B, giving [A, C, D], and B is inserted at 3, giving [A, C, D,
                                // B].
                                if (index != thumbnailManager.targetPosition && thumbnailManager.targetPosition != -1) {
                                    thumbnailManager.listener.onPositionSwap(index, thumbnailManager.targetPosition)
                                    thumbnailManager.currentPositionInfo =
                                        thumbnailManager.positionInfos[index]
                                    thumbnailManager.positionInfos.removeAt(index)
                                    thumbnailManager.positionInfos.add(
                                        thumbnailManager.targetPosition,
                                        thumbnailManager.currentPositionInfo
                                    )
                                    thumbnailManager.targetPosition = -1
                                }
                            }
                        }
                    } else if (secondaryTouchIndex in 2..4) {
                        // Secondary drag: reports the new position and records code 22, 49 or 56
                        // for an audio, picture or text track. handleTrackEvent reads these same
                        // codes back.
                        secondaryTrack?.also { p ->
                            val mainPos = pressSelectPosition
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
                // Clears the press state for the next touch.
                pressSelectPosition = -1
                secondaryTouchIndex = -1
                autoScrollEnabled = true
                dragStartX = 0
                lastTouchX = event.x.toInt()
                // The position is reported on every finger up, even while the animator is held.
                positionListener?.onScrollPositionChanged(
                    (scrollOffset / baseScale) * zoomProportion
                )
                // Commits a main-track trim in progress; onTrimEnded then scrolls to match the
                // finger position.
                if (trimSide != -1) {
                    onTrimEnded(trimIndex, true)
                }
                // Commits a secondary edge cut in progress. The track's pixel geometry is turned
                // back into times and reported, and code 4, 38 or 51 is recorded for audio,
                // picture or text.
                if (cutSide != -1) {
                    secondaryTrack?.also { p ->
                        val mainPos = secondaryPosition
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
                                    // Times are pixel spans divided by pixels per second. Example:
                                    // currentX 220, startOffset 20 and pixelsPerSecond 100 give a
                                    // start of 2.0; width 310 with minWidth 10 gives 3.0.
                                    val startX =
                                        (currentInfo.currentX - audioController.startOffset) /
                                                audioController.pixelsPerSecond
                                    val cutLeft = (currentInfo.cutFrontDistance + currentInfo.defaultFrontDistance) /
                                            audioController.pixelsPerSecond
                                    val width =
                                        (currentInfo.secondaryTrackWidth - audioController.minWidth) /
                                                audioController.pixelsPerSecond
                                    host.notifyAudioTrackChanged(
                                        startX,
                                        cutLeft,
                                        width, currentInfo.uuid,
                                        currentInfo.trackType
                                    )
                                }
                                p.listener?.also {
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
                                    // A picture reports 0 as the first value and takes its start
                                    // from the amplitude view's x instead of currentX.
                                    val startX =
                                        (currentInfo.soundManager.rootView.x - pictureController.startOffset) /
                                                pictureController.pixelsPerSecond
                                    val width =
                                        (currentInfo.secondaryTrackWidth - pictureController.minWidth) /
                                                pictureController.pixelsPerSecond
                                    host.notifyAudioTrackChanged(
                                        0f,
                                        startX,
                                        width,
                                        currentInfo.uuid,
                                        currentInfo.trackType,
                                        false
                                    )
                                }
                                p.listener?.also {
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
                                    // Text uses initialX and doubleMargin in place of startOffset
                                    // and minWidth, and volumeScale as pixels per second.
                                    val startX =
                                        (currentInfo.soundManager.rootView.x - textController.initialX) /
                                                textController.volumeScale
                                    val width =
                                        (currentInfo.secondaryTrackWidth - textController.doubleMargin) /
                                                textController.volumeScale
                                    listener.notifyAudioTrackChanged(
                                        0f,
                                        startX,
                                        width,
                                        currentInfo.uuid,
                                        currentInfo.trackType,
                                        false
                                    )
                                }
                                p.listener?.also {
                                    p.currentInformation.trackType
                                    it.onTrackCleared()
                                }
                                p.notifySaveOperating(p.currentInformation.uuid, 51)
                                }
                            }
                        }
                    }
                }
                // A zoom change made during this touch is saved once, as code 24.
                if (dragOffset2 != zoomProportion) {
                    dragOffset2 = zoomProportion
                    actionListener?.onSaveOperatingData("", 24)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging a pressed track: velocity is tracked for the auto-scroll speed, and
                // away from the edges the pressed item follows the finger.
                if (trackDragging) {
                    velocityTracker.addMovement(event)
                    // Velocity in pixels per second, which startAutoScroll reads.
                    velocityTracker.computeCurrentVelocity(1000)
                    lastX = event.x
                    lastY = event.y
                    // Within edgeInset of either screen edge, the drag hands over to auto-scroll.
                    // Away from the edges, auto-scroll stops and the item follows the finger.
                    if (lastX <= edgeInset || lastX >= screenWidth - edgeInset) {
                        // Auto-scroll starts once per visit to an edge band. While it runs, this
                        // branch does not move the item.
                        if (!autoScrolling) {
                            startAutoScroll()
                        }
                    } else {
                        stopAutoScroll()
                        when (secondaryTouchIndex) {
                            0, 1 -> {
                                // The main-track item gets the finger position in content
                                // coordinates: screen x plus scrollOffset.
                                mainTrack?.setVideoPassageVertex(pressSelectPosition, lastX + scrollOffset, lastY)
                            }
                            2, 3, 4 -> {
                                val x = event.x.toInt()
                                LogUtils.debug("moveAudioPosition")
                                // onDown sets lastDragX, so the first move already yields a delta.
                                if (lastDragX >= 0) {
                                    dragOffset = x - lastDragX
                                    secondaryTrack?.moveAudioPosition(pressSelectPosition, dragOffset)
                                }
                                lastDragX = x
                            }
                        }
                    }
                } else {
                    // No track drag: this branch measures pinches and then handles trim and cut
                    // edges.
                    val pointerCount = event.pointerCount
                    var pinchHandled = false
                    if (pointerCount >= 2) {
                        autoScrollEnabled = false
                        dragScale = event.getX(0) - event.getX(1)
                        dragOffsetX2 = event.getY(0) - event.getY(1)
                        // Straight-line distance between the fingers: an x difference of 300 and a
                        // y difference of 400 give 500.
                        minScale = sqrt((dragScale * dragScale + dragOffsetX2 * dragOffsetX2).toDouble()).toFloat()
                        if (flingOffset != 0.0f) {
                            // Measured at most once per 50 ms.
                            if (System.currentTimeMillis() - lastTouchTime > 50) {
                                maxScale = minScale - flingOffset
                                // The distance must change by more than 20 dp. Example at density
                                // 3: baseline 500, now 600. The change of 100 exceeds 60 and the
                                // ratio 1.2 is above 1, so the direction is 1 and the baseline
                                // becomes 600.
                                if (abs(maxScale) > startOffset) {
                                    pinchScale = minScale / flingOffset
                                    dragStartX = if (pinchScale > 1.0f) 1 else 2
                                    lastTouchTime = System.currentTimeMillis()
                                    downX = event.x
                                    downY = event.y
                                    flingOffset = minScale
                                }
                            }
                            // dragStartName keeps the direction just chosen.
                            dragStartName = dragStartX
                            pinchHandled = true
                        } else {
                            // The first two-finger move of the touch only records the baseline.
                            flingOffset = minScale
                        }
                    }
                    // With one finger, or with two fingers before a baseline exists, the timestamp
                    // and down position are refreshed every 50 ms.
                    if (!pinchHandled && System.currentTimeMillis() - lastTouchTime > 50) {
                        lastTouchTime = System.currentTimeMillis()
                        downX = event.x
                        downY = event.y
                    }

                    // Runs on every move. It acts only when a pinch direction is pending, and
                    // clears it after one step.
                    applyPinchZoom()
                    lastTouchX = event.x.toInt()
                    // Dragging a clip trim edge or a secondary cut edge uses the same edge
                    // hand-over as a track drag; away from the edges it moves the edge by the
                    // finger delta.
                    if (trimSide != -1 || cutSide != -1) {
                        velocityTracker.addMovement(event)
                        velocityTracker.computeCurrentVelocity(1000)
                        lastX = event.x
                        if (lastX <= edgeInset || lastX >= screenWidth - edgeInset) {
                            if (!autoScrolling) {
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
        return !autoScrollEnabled
    }

    /**
     * Turns a pending pinch direction into one zoom step along snapPoints. Direction 1 moves to
     * the previous entry and direction 2 to the next. At either end of the list, or when
     * zoomProportion is not in it, nothing changes. dragStartX returns to 0 in every case, so one
     * measured pinch gives at most one step.
     */
    private fun applyPinchZoom() {
        when (dragStartX) {
            1 -> {
                scaleBaseX = 1.0f
                var scaleFactor = -1
                var i = 0
                while (i < snapPoints.size) {
                    if (snapPoints[i] == zoomProportion) {
                        if (i > 0) {
                            scaleFactor = snapPoints[i - 1]
                            scaleBaseX = zoomProportion.toFloat() / scaleFactor
                        }
                        break
                    }
                    i++
                }
                // Example 30 to 15: scaleBaseX is 2. When scaling would leave scrollOffset
                // unchanged, as at offset 0, the update is animated. Otherwise thumbsLayout's
                // scroller is switched on, the update is not animated, and the onScroll listener
                // rescales by scaleBaseX, turning 400 into 800.
                if (scaleFactor != -1 && scaleFactor != zoomProportion) {
                    zoomProportion = scaleFactor
                    val originalScrollOffset = scrollOffset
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
                // Example 30 to 60: scaleBaseX is 0.5. The step is taken when the halved width
                // stays at or above maxDragPx or ends up closer to it. With maxDragPx 750: width
                // 1200 to 600 is taken (150 away against 450); width 900 to 450 is refused (300
                // against 150); width 1000 to 500 is refused (250 is not less than 250).
                if (scaleFactor != -1 && scaleFactor != zoomProportion) {
                    val mainTrackWidth = mainTrackWidth
                    val scaledWidth = mainTrackWidth * scaleBaseX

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

    /**
     * x is the current event x. Deltas are taken from lastDragX, and lastDragX is updated at the
     * end, so each call moves by the change since the previous move. ACTION_MOVE sets lastTouchX
     * to the same x just before calling this.
     */
    fun moveTracks(x: Int) {
        StringBuilder("scrollX: ").append(scrollX).append(" endXDistance: ").append(scrollOffset)
        LogUtils.debug("cutThumbnailOrAudio")
        when (trimSide) {
            // Left edge: moving right by 12 px gives +12. That widens the left spacer by 12 (not
            // below leftPadding), then resizes the clip at trimIndex with true as the side flag.
            0 -> {
                dragging = true
                dragOffset = x - lastDragX
                setVideoEditLeftWidth(dragOffset)
                mainTrack?.resizeVideo(trimIndex, dragOffset, true, lastTouchX)
            }
            // Right edge: the delta is reversed, so moving left by 12 px gives +12. The spacer is
            // left alone.
            1 -> {
                dragging = true
                dragOffset = lastDragX - x
                mainTrack?.resizeVideo(trimIndex, dragOffset, false, lastTouchX)
            }
        }
        // Secondary cut edges use the same sign rules.
        when (cutSide) {
            0 -> {
                dragOffset = x - lastDragX
                secondaryTrack?.updateTrackParam(secondaryPosition, cutSide, dragOffset)
            }
            1 -> {
                dragOffset = lastDragX - x
                secondaryTrack?.updateTrackParam(secondaryPosition, cutSide, dragOffset)
            }
        }
        lastDragX = x
    }

    /**
     * Doubles the fling velocity, so a fling travels further than the scroll view's default for
     * the same finger speed.
     */
    override fun fling(velocityX: Int) {
        super.fling(velocityX * 2)
    }

    /**
     * playbackSpeed cancels out of the scroll position: value × mLayoutWidth equals time / 1000 ×
     * baseScale / zoomProportion. With baseScale 1500 and zoom 30, 2000 ms maps to 100 px at any
     * speed, while the duration shrinks with the speed.
     */
    private fun startAnimation(startValue: Long, endValue: Long) {
        if (animator == null) {
            // Both ends are divided by 1000 and by playbackSpeed, and the duration is their difference
            // divided by playbackSpeed. For example, 0 to 2000 at playbackSpeed 2 animates 0 to 1.0
            // over 1000 ms.
            animator = ValueAnimator.ofFloat(startValue / 1000f / playbackSpeed, endValue / 1000f / playbackSpeed).apply {
                duration = ((endValue - startValue) / playbackSpeed).toLong()
                interpolator = LinearInterpolator()
                addUpdateListener { animation ->
                    scaleValue = animation.animatedValue as Float
                    val adjustedWidth = scaleValue * mLayoutWidth
                    scrollTo(adjustedWidth.toInt(), 0)
                }
            }
            animator?.start()
        }
    }

    /**
     * Starts playback scrolling between two times given in milliseconds.
     */
    fun animateTime(startValue: Long, endValue: Long) {
        // A call with a negative time, or ending before it starts, is ignored.
        if (startValue >= 0L && endValue >= startValue) {
            startAnimation(startValue, endValue)
        }
    }

    /**
     * Applies only when a transition at index 1 or higher is selected, the only indices
     * handleTransitionTouch selects. The thumbnail layout width is then refreshed.
     */
    fun setTransitionType(type: Int) {
        mainTrack?.takeIf { it.selectedTransitionIndex > 0 && it.selectedTransitionIndex < it.videoInformations.size }?.also {
            it.setTransitionType(type, it.selectedTransitionIndex)
            it.updateThumbnailLayoutWidth(true)
        }
    }

    /**
     * Same index bounds as setTransitionType; the thumbnail layout width is refreshed after the
     * time is set.
     */
    fun setTransitionTime(time: Float) {
        mainTrack?.takeIf { it.selectedTransitionIndex > 0 && it.selectedTransitionIndex < it.videoInformations.size }?.also {
            it.setTransitionTime(time, it.selectedTransitionIndex)
            it.updateThumbnailLayoutWidth(true)
        }
    }

    fun clearSelections() {
        // The main selection is cleared only if something on the main track is visible or pending.
        // The same applies to the secondary selection with secondarySelected or a secondaryPosition of 0 or
        // more.
        if (clipSelected || transitionSelected) {
            mainTrack?.cancelSelect()
        }
        if (secondarySelected || secondaryPosition >= 0) {
            secondaryTrack?.deselectTrack()
        }
    }

    /**
     * Only stores the listener; MainTrackView receives it only when setVideoEditScroller builds
     * the track.
     */
    fun setOnTransitionChangeListener(listener: OnTransitionListener?) {
        trackListener = listener
    }

    fun setOnVideoChangeListener(listener: OnVideoListener?) {
        trackFlagListener = listener
    }

    /**
     * Appends one clip to the main track when isAdd is true. The duration is the last entry of
     * durations, in milliseconds, and the path and uuid come from videoTracks at the new clip's
     * index. Example with two clips present: mSize becomes 3, so videoTracks needs at least 3
     * entries and entry 2 is used; otherwise nothing is added.
     */
    fun setVideoDuration(durations: LongArray, videoTracks: List<MediaController.VideoTrack>, isAdd: Boolean) {
        val mainTrack = this.mainTrack ?: return
        StringBuilder("setVideoDuration: ").append(mainTrack.thumbnailSize).append(" duration: ").append(durations[0])
            .append(" size: ").append(durations.size)
        LogWriter.writeTagged("zoomProportion")
        if (videoTracks.isNotEmpty() && isAdd) {
            // mSize is the clip count after adding, 1 for an empty track.
            mainTrack.mSize = if (mainTrack.mVideoEditInformations.isEmpty()) 1 else mainTrack.mVideoEditInformations.size + 1
            if (mainTrack.mSize <= videoTracks.size) {
                val information = MainTrackInformation()
                // Milliseconds to seconds: 4500 gives 4.5.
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
                // Transition width in pixels: its time × secondWidth.
                information.transitionsInformation.transitionWidth =
                    information.transitionsInformation.transitionTime * mainTrack.secondWidth
                val view = ThumbnailView(
                    mainTrack.hostContext, mainTrack.thumbnailSize, information.path,
                    information.startPosition, information.stopPosition, mainTrack
                )
                // For a fractional duration the behind offset is the rest of the last started
                // second: 4.5 s with secondWidth 100 gives 100 − 50 = 50 px.
                if (information.currentTime.toInt() < information.currentTime) {
                    information.behindDefaultOffsetWidth = mainTrack.secondWidth -
                            (information.currentTime - information.currentTime.toInt()) * mainTrack.secondWidth
                    view.setDefaultBehindOffset(information.behindDefaultOffsetWidth)
                }
                information.thumbnailView = view
                // Thumbnail width is secondWidth × time + itemPadding: 4.5 s at 100 px gives 450
                // plus padding.
                mainTrack.layoutThumbnail(information, mainTrack.secondWidth * information.currentTime + mainTrack.itemPadding)
                mainTrack.container.addView(view)
                information.defaultEveryWidth = mainTrack.secondWidth * information.defaultTime + mainTrack.itemPadding
                information.soundManager = SoundAmplitudeView(mainTrack.hostContext, mainTrack.container, 0)
                information.soundManager.setOnChangeVolumeListener(mainTrack)
                information.soundManager.setAmplitudeWidth((information.intactTime * mainTrack.secondWidth).toInt())
                information.soundManager.setViewSize(information.defaultEveryWidth.toInt(), mainTrack.soundHeight)
                information.soundManager.showTime(information.currentTime)
                // Total width, positions, transitions and sound lines are refreshed after the view
                // is added. Then updateSelected(0) runs and listeners are notified.
                mainTrack.refreshTotalWidth()
                mainTrack.updateItemPosition(mainTrack.mSize - 1, information)
                mainTrack.refreshTransitions(true)
                mainTrack.refreshSoundLines()
                mainTrack.updateSelected(0)
                mainTrack.notifyTrackChanged()
                mainTrack.thumbnailManager.addVideo(mainTrack.mSize - 1, information.uuid, view.getStartPosition() + 1, information.path)
                mainTrack.setMoveDistance(mainTrack.moveDistance)
                mainTrack.soundAmplitudeListener?.requestThumbnail(
                    information.path, information.stopPosition.toLong(), information.uuid
                )
                // The waveform width is capped at maxWidth.
                var width = information.defaultEveryWidth - mainTrack.itemPadding
                if (width > mainTrack.maxWidth) {
                    width = mainTrack.maxWidth
                }
                mainTrack.videoListener?.notifyVideoTrimmed(0.0f, information.currentTime, information.uuid, false)
                mainTrack.soundAmplitudeListener?.generateWaveform(
                    information.path, width.toInt(), mainTrack.trackHeight, information.uuid, true
                )
                // Records code 6, which updateMainTrack handles.
                mainTrack.notifyOperation(information.uuid, 6)
            }
        }
    }

    /**
     * Brings the main track in line with a saved snapshot after the operation with the given code.
     * Codes 6 and 8 insert or remove a single clip by comparing list sizes, 21 and 69 restore
     * everything, and the other codes hand one clip's saved fields to the matching restore method.
     * Codes that check the uuid do nothing when it is null or empty.
     */
    fun updateMainTrack(uuid: String?, operationType: Int, information: TotalInformation) {
        val mainTrack = this.mainTrack ?: return
        when (operationType) {
            6, 8 -> {
                if (uuid.isNullOrEmpty()) {
                    return
                }
                val mainTrackInformations = information.mainTrackInformations
                // The snapshot has more clips: the clip with this uuid is rebuilt at its saved
                // index.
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
                    if (mainTrack.restoreInformation != null && mainTrack.restoreIndex >= 0) {
                        mainTrack.resetState()
                        // Inserted at the saved index before its views are built, so later indices
                        // shift up by one.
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
                        view.applyFrontOffset(mainTrack.restoreInformation!!.frontOffsetWidth, false)
                        view.applyBehindOffset(mainTrack.restoreInformation!!.behindOffsetWidth, false)
                        mainTrack.thumbnailManager.addVideo(
                            mainTrack.restoreIndex, mainTrack.restoreInformation!!.uuid,
                            view.getStartPosition() + 1, mainTrack.restoreInformation!!.path
                        )
                        val restored = mainTrack.restoreInformation!!
                        restored.soundManager = SoundAmplitudeView(mainTrack.hostContext, mainTrack.container, 0)
                        restored.soundManager.setOnChangeVolumeListener(mainTrack)
                        restored.soundManager.showTime(restored.currentTime)
                        restored.soundManager.setAmplitudeWidth((restored.intactTime * mainTrack.secondWidth).toInt())
                        restored.soundManager.setViewSize(restored.everyWidth.toInt(), mainTrack.soundHeight)
                        restored.soundManager.setVolume(restored.volume)
                        restored.soundManager.setLineAmplitudeLeft(restored.fadeInType, restored.fadeInTime)
                        restored.soundManager.setLineAmplitudeRight(restored.fadeOutType, restored.fadeOutTime)
                        restored.soundManager.setAmplitudeTranslationX(restored.mAmplitudeDefaultX)
                        restored.soundManager.adjustTranslation(true, restored.frontOffsetWidth)
                        mainTrack.refreshTotalWidth()
                        // Here mSize holds the last index, not the count.
                        mainTrack.mSize = mainTrack.mVideoEditInformations.size - 1
                        val last = mainTrack.mSize
                        // syncInformation runs for every clip. Positions are recomputed only from
                        // the restored index on, since the clips before it did not move.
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
                        mainTrack.setMoveDistance(mainTrack.moveDistance)
                        var width = mainTrack.restoreInformation!!.defaultEveryWidth - mainTrack.itemPadding
                        if (width > mainTrack.maxWidth) {
                            width = mainTrack.maxWidth
                        }
                        mainTrack.soundAmplitudeListener?.requestThumbnail(
                            mainTrack.restoreInformation!!.path,
                            mainTrack.restoreInformation!!.stopPosition.toLong(),
                            mainTrack.restoreInformation!!.uuid
                        )
                        mainTrack.soundAmplitudeListener?.generateWaveform(
                            mainTrack.restoreInformation!!.path, width.toInt(), mainTrack.trackHeight,
                            mainTrack.restoreInformation!!.uuid, true
                        )
                    }
                    // Returns after the insert branch even when the uuid was not found.
                    return
                }
                // The snapshot has fewer clips: the clip with this uuid is removed along with its
                // thumbnail and sound views.
                if (mainTrackInformations.size < mainTrack.mVideoEditInformations.size) {
                    // Remove the clip that the saved state no longer has
                    val size = mainTrack.mVideoEditInformations.size
                    for (i in 0 until size) {
                        if (uuid == mainTrack.mVideoEditInformations[i].uuid) {
                            mainTrack.cancelSelect()
                            mainTrack.resetState()
                            mainTrack.mInformation = mainTrack.mVideoEditInformations[i]
                            mainTrack.container.removeView(mainTrack.mInformation.thumbnailView)
                            mainTrack.container.removeView(mainTrack.mInformation.soundManager.rootView)
                            mainTrack.mVideoEditInformations.removeAt(i)
                            mainTrack.thumbnailManager.removeVideo(i)
                            mainTrack.refreshTotalWidth()
                            mainTrack.mSize = mainTrack.mVideoEditInformations.size - 1
                            val last = mainTrack.mSize
                            // Clips from the removed index onward move into its place and are
                            // positioned again.
                            for (k in 0..last) {
                                mainTrack.syncInformation(k, mainTrack.mSize, mainTrackInformations)
                                if (k >= i) {
                                    mainTrack.updateItemPosition(k, mainTrack.mVideoEditInformations[k])
                                }
                            }
                            mainTrack.refreshTransitions(true)
                            mainTrack.refreshSoundLines()
                            mainTrack.updateSelected(0)
                            mainTrack.notifyTrackChanged()
                            mainTrack.setMoveDistance(mainTrack.moveDistance)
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
            // Thumbnails are requested for every saved clip before restoreAll runs. resetState
            // runs first only when clips are about to be dropped.
            21, 69 -> {
                if (mainTrack.mVideoEditInformations.size > information.mainTrackInformations.size) {
                    mainTrack.resetState()
                }
                for (information1 in information.mainTrackInformations) {
                    mainTrack.soundAmplitudeListener?.requestThumbnail(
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
            // Sort order is restored without a uuid check.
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
     * The animation is cancelled before the tracker is recycled.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelAnimation()
        velocityTracker.recycle()
    }

    /**
     * Reports only when the selected index changes. -1 means no transition is selected. Selecting
     * a transition while secondarySelected deselects the secondary track, so only one selection is active.
     */
    override fun onTransitionSelected(index: Int, maxOverlapTime: Float, transitionType: Int, transitionTime: Float) {
        if (fromIndex != index) {
            fromIndex = index
            positionListener?.onTransitionSelected(
                index,
                maxOverlapTime,
                transitionType, transitionTime
            )
            transitionSelected = index != -1
            if (transitionSelected && secondarySelected) {
                secondaryTrack?.deselectTrack()
            }
        }
    }

    override fun onClipSelectionChanged(path: String, uuid: String, selected: Boolean, duration: Float) {
        // When the clip is deselected, the trim index and side return to -1. When it is selected
        // while a secondary track is selected, that selection is dropped.
        if (clipSelected != selected) {
            if (!selected) {
                trimIndex = -1
                trimSide = -1
            } else if (secondarySelected) {
                secondaryTrack?.deselectTrack()
            }
        }
        // The listener is called only on a selection or uuid change, so repeated identical calls
        // produce no callbacks.
        if (clipSelected != selected || lastSelectedUuid != uuid) {
            positionListener?.onTrackSelected(
                0, path,
                uuid, selected, duration
            )
        }
        clipSelected = selected
        lastSelectedUuid = uuid
    }

    /**
     * A drag on a passage stops auto-scroll, and velocity tracking restarts from the last seen
     * event. trimSide records the side: 0 for the left handle, 1 otherwise.
     */
    override fun onTrimStarted(index: Int, isLeftHandle: Boolean) {
        trimIndex = index
        StringBuilder("mSelectVideoPassage: ").append(trimIndex)
        LogWriter.writeTagged("you888")
        autoScrollEnabled = false
        velocityTracker.clear()
        lastEvent?.apply {
            velocityTracker.addMovement(this)
        }
        trimSide = if (isLeftHandle) 0 else 1
    }

    /**
     * Commits the trim of the clip at index and, on release, scrolls to match the finger position.
     * Both branches work out to computeScrollPosition − (lastX − halfScreenWidth): with position
     * 1000 and half width 540, lastX 700 gives 840 and lastX 400 gives 1140. A call with released
     * false, as handleVideoTouch makes through trackHostListener, commits without scrolling. With
     * no main track the target is 0.
     */
    override fun onTrimEnded(index: Int, released: Boolean) {
        LogWriter.writeTagged("you22222")
        autoScrollEnabled = true
        // The left spacer goes back to leftPadding, dropping any growth from a left-edge trim.
        resetVideoEditLeftView()
        mainTrack?.commitChange(index)
        // Scrolls only on release with a valid index, and only when onTrimStarted recorded a side
        // first.
        if (released && index >= 0) {
            if (trimSide == 0 || trimSide == 1) {
                val mainTrack = this.mainTrack
                // Keep the selected passage under the finger's screen position
                val scrollX = if (mainTrack == null) {
                    0
                } else if (lastX.toInt() >= halfScreenWidth) {
                    mainTrack.computeScrollPosition(
                        trimIndex,
                        trimSide == 0
                    ) - (lastX.toInt() - halfScreenWidth)
                } else {
                    mainTrack.computeScrollPosition(
                        trimIndex,
                        trimSide == 0
                    ) + (halfScreenWidth - lastX.toInt())
                }
                if (scrollX != scrollOffset && scrollX >= 0) {
                    scrollTo(scrollX, 0)
                }
            }
        }
        // Cleared so that a later release without a new onTrimStarted does not scroll.
        trimSide = -1
    }

    /**
     * A track update stops any running edge auto-scroll.
     */
    override fun onTrackUpdated() {
        stopAutoScroll()
    }

    override fun onTrackReleased() {
        secondaryTrack?.reset()
    }

    override fun onTrackStopped() {
        trackStopped = true
    }

    /**
     * Appends one secondary track built from the last entry of the list that matches trackType (2
     * for audio, 3 for picture, 4 for text). It does so only when isAdd is true and that list is
     * not empty. The new track takes the next position and starts at the controller's start
     * offset.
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
                    secondaryTrack.listener?.onTracksAvailable(true)
                }
                val audioManager = secondaryTrack.audioController
                val informations = secondaryTrack.mSecondaryTrackInformations
                val information = SecondaryTrackInformation()
                // Source length in seconds, from timeEnd in milliseconds.
                information.intactTime = audioTracks[audioTracks.size - 1].timeEnd / 1000.0f
                information.position = informations.size
                information.trackType = 2
                information.uuid = audioTracks[audioTracks.size - 1].uuid
                information.path = audioTracks[audioTracks.size - 1].url
                val view = SecondaryTrackIconView(audioManager.app, information.position, information.trackType,
                        audioManager.clickAudioListener)
                information.secondaryTrackIconView = view
                audioManager.iconContainer.addView(view)
                information.soundManager = SoundAmplitudeView(audioManager.app, audioManager.soundParent, 2)
                information.soundManager.setOnChangeVolumeListener(audioManager.volumeListener)
                information.soundManager.setSecondaryPosition(information.position)
                information.soundManager.setOnSecondaryViewListener(audioManager.audioViewListener)
                // Width is length × pixels per second plus minWidth: 12 s at 50 px/s with minWidth
                // 20 gives 620, and showTime below turns that back into 12.
                information.secondaryTrackWidth = information.intactTime * audioManager.pixelsPerSecond + audioManager.minWidth
                information.defaultSecondaryTrackWidth = information.secondaryTrackWidth
                information.soundManager.showTime((information.secondaryTrackWidth - audioManager.minWidth) / audioManager.pixelsPerSecond)
                information.soundManager.setAmplitudeWidth((information.intactTime * audioManager.pixelsPerSecond).toInt())
                information.soundManager.setOnClickSecondaryTrackListener(audioManager.clickAudioListener)
                informations.add(information)
                audioManager.setIconWidth(view, information.defaultSecondaryTrackWidth.toInt())
                information.soundManager.setViewSize(information.defaultSecondaryTrackWidth.toInt(), audioManager.soundHeight)
                audioManager.moveListener?.onTrackXChanged(information, audioManager.startOffset)
                audioManager.moveListener?.updateTrackWidth((audioManager.startOffset + information.secondaryTrackWidth).toInt())
                val width = (information.secondaryTrackWidth - audioManager.minWidth).toInt()
                // The waveform width is capped at maxAudioLength.
                val amplitudeWidth = if (width > audioManager.maxAudioLength) audioManager.maxAudioLength else width
                audioManager.audioLoader?.generateWaveform(information.path, amplitudeWidth,
                        audioManager.soundHeight - DensityUtils.dpToPx(audioManager.app, 4), information.uuid, false)
                audioManager.moveListener?.onTrackMoved(information.trackType, information.position, information.uuid)
            }

            // A new picture track is 3 seconds long: 3 × pixels per second plus minWidth.
            3 -> if (isAdd && pictureTracks != null && pictureTracks.isNotEmpty()) {
                if (secondaryTrack.mSecondaryTrackInformations.isEmpty()) {
                    secondaryTrack.listener?.onTracksAvailable(true)
                }
                val pictureManager = secondaryTrack.pictureController
                val informations = secondaryTrack.mSecondaryTrackInformations
                val information = SecondaryTrackInformation()
                information.position = informations.size
                information.trackType = 3
                information.uuid = pictureTracks[pictureTracks.size - 1].uuid
                information.path = pictureTracks[pictureTracks.size - 1].url
                val view = SecondaryTrackIconView(pictureManager.app, information.position, information.trackType,
                        pictureManager.clickPictureListener)
                view.setSecondaryTrackIconPath(information.path)
                information.secondaryTrackIconView = view
                pictureManager.iconContainer.addView(view)
                information.soundManager = SoundAmplitudeView(pictureManager.app, pictureManager.soundParent, 3)
                information.soundManager.setOnChangeVolumeListener(pictureManager.volumeListener)
                information.soundManager.setSecondaryPosition(information.position)
                information.soundManager.setOnSecondaryViewListener(pictureManager.pictureViewListener)
                information.secondaryTrackWidth = pictureManager.pixelsPerSecond * 3.0f + pictureManager.minWidth
                information.soundManager.setSecondaryPicture(information.path)
                information.soundManager.setOnClickSecondaryTrackListener(pictureManager.clickPictureListener)
                informations.add(information)
                pictureManager.setIconWidth(view, information.secondaryTrackWidth.toInt())
                information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), pictureManager.soundHeight)
                pictureManager.moveListener?.onTrackXChanged(information, pictureManager.startOffset)
                pictureManager.moveListener?.updateTrackWidth((pictureManager.startOffset + information.secondaryTrackWidth).toInt())
                pictureManager.moveListener?.onTrackMoved(information.trackType, information.position, information.uuid)
            }

            // A new text track is also 3 seconds long; its text content is stored in path.
            4 -> if (isAdd && textTracks != null && textTracks.isNotEmpty()) {
                if (secondaryTrack.mSecondaryTrackInformations.isEmpty()) {
                    secondaryTrack.listener?.onTracksAvailable(true)
                }
                val textManager = secondaryTrack.textController
                val informations = secondaryTrack.mSecondaryTrackInformations
                val information = SecondaryTrackInformation()
                information.position = informations.size
                information.trackType = 4
                information.uuid = textTracks[textTracks.size - 1].uuid
                information.path = textTracks[textTracks.size - 1].textContent
                val view = SecondaryTrackIconView(textManager.app, information.position, information.trackType,
                        textManager.onClickTextListener)
                view.setSecondaryTrackIconPath(information.path)
                information.secondaryTrackIconView = view
                textManager.iconContainer.addView(view)
                information.soundManager = SoundAmplitudeView(textManager.app, textManager.soundContainer, 4)
                information.soundManager.setOnChangeVolumeListener(textManager.onChangeVolumeListener)
                information.soundManager.setSecondaryPosition(information.position)
                information.soundManager.setOnSecondaryViewListener(textManager.onTextViewListener)
                information.secondaryTrackWidth = textManager.volumeScale * 3.0f + textManager.doubleMargin
                information.soundManager.setTextDesc(information.path)
                information.soundManager.setOnClickSecondaryTrackListener(textManager.onClickTextListener)
                informations.add(information)
                textManager.resizeIcon(view, information.secondaryTrackWidth.toInt())
                information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), textManager.soundHeight)
                textManager.positionListener?.onTrackXChanged(information, textManager.initialX)
                textManager.positionListener?.updateTrackWidth((textManager.initialX + information.secondaryTrackWidth).toInt())
                textManager.positionListener?.onTrackMoved(information.trackType, information.position, information.uuid)
            }

            else -> {}
        }
    }

    /**
     * Sets a waveform image on the first track with the uuid: a main-track clip when isOriginal is
     * true, otherwise only an audio secondary track.
     */
    fun setTrackAmplitude(drawable: Drawable, uuid: String, isOriginal: Boolean) {
        if (isOriginal) {
            if (mainTrack != null) {
                for (info in mainTrack!!.videoInformations) {
                    if (uuid == info.uuid) {
                        info.soundManager.setAmplitudeDrawable(drawable)
                        break
                    }
                }
            }
        } else {
            if (secondaryTrack != null) {
                for (info in secondaryTrack!!.mSecondaryTrackInformations) {
                    if (uuid == info.uuid && info.trackType == 2) {
                        LogWriter.writeTagged("Amplitude")
                        info.soundManager.setAmplitudeDrawable(drawable)
                        break
                    }
                }
            }
        }
    }

    /**
     * Only stores the listener; SecondaryTrackManager receives it only when setVideoEditScroller
     * builds it.
     */
    fun setOnAudioTrackChangeListener(listener: AudioTrackChangeListener?) {
        audioTrackChangeListener = listener
    }

    /**
     * Selecting a secondary track grows the secondary area to 99 dp, moves the main-track touch
     * band to about 99 to 136 dp, and cancels a main selection if one is shown. Deselecting
     * returns the area to 66 dp and the band to about 66 to 103 dp, the same as trackAreaTop and
     * trackAreaBottom.
     */
    override fun onTrackSelected(trackType: Int, path: String, uuid: String, position: Int, selected: Boolean, duration: Float) {
        "isSelect: $selected isAlreadySelected: false position: $position"
        LogWriter.writeTagged("onSelectSecondaryTrack")
        if (selected) {
            setSecondaryLayoutHeight(expandedSecondaryWidth)
            endDistance = primaryItemWidth * 3
            itemSpan = endDistance + initialOffset
            if (clipSelected || transitionSelected) {
                mainTrack?.cancelSelect()
            }
        } else {
            setSecondaryLayoutHeight(collapsedSecondaryWidth)
            endDistance = primaryItemWidth * 2
            itemSpan = endDistance + initialOffset
        }
        // This is compared before secondaryPosition and secondarySelected are updated below. The listener
        // fires only when the selection state or the selected position changes.
        if (selected != secondarySelected || secondaryPosition != position) {
            positionListener?.onTrackSelected(trackType, path, uuid, selected, duration)
        }
        secondaryPosition = position
        secondarySelected = selected
    }

    /**
     * With tracks, the placeholder shrinks to 0 and the secondary area shows at its collapsed
     * height. Without tracks, the placeholder takes that height and the area is hidden.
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
     * onTrackCleared.
     */
    override fun onTrackPositionChanged(trackType: Int, position: Int, side: Int) {
        "type: $trackType position: $position isLeftOrRight: $side"
        LogWriter.writeTagged("onStartCutSecondaryTrack")
        secondaryPosition = position
        cutSide = side
        autoScrollEnabled = false
        cutting = false
        // Velocity tracking restarts from the down event, so the edge auto-scroll speed reflects
        // this drag.
        velocityTracker!!.clear()
        val event = lastEvent
        if (event != null) {
            velocityTracker!!.addMovement(event)
        }
    }

    /**
     * Ends a secondary edge cut and turns scrolling back on.
     */
    override fun onTrackCleared() {
        cutSide = -1
        autoScrollEnabled = true
    }

    /**
     * Handed to both tracks only when setVideoEditScroller builds them.
     */
    fun setOnSoundAmplitudeListener(listener: SoundAmplitudeListener?) {
        soundAmplitudeListener = listener
    }

    /**
     * Changes the volume of the selected clip (types 0 and 1) or of the selected secondary track
     * (types 2 to 4). For the main track, save also stores the value, and the view shows it either
     * way. Without a valid selection nothing happens.
     */
    fun setTrackVolume(volume: Float, trackType: Int, save: Boolean) {
        when (trackType) {
            0, 1 -> {
                if (mainTrack == null || mainTrack!!.selectedVideoIndex < 0 || mainTrack!!.selectedVideoIndex >= mainTrack!!.videoInformations.size) return
                mainTrack!!.isTrackVolumeChanged = true
                val information = mainTrack!!.videoInformations[mainTrack!!.selectedVideoIndex]
                if (save) {
                    information.volume = volume
                }
                information.soundManager.setVolume(volume)
            }

            2, 3, 4 -> if (secondaryTrack != null && secondaryTrack!!.mCurrentSelectPosition >= 0 && secondaryTrack!!.mCurrentSelectPosition <
                    secondaryTrack!!.mSecondaryTrackInformations.size
            ) {
                secondaryTrack!!.needRehandleFade = true
                AudioTrackManager.applyVolume(
                        secondaryTrack!!.mSecondaryTrackInformations[secondaryTrack!!.mCurrentSelectPosition], volume, save
                )
            }

            else -> {}
        }
    }

    /**
     * For the main track, save stores fade type 1 and the time without touching the view, while a
     * preview draws the line without storing it. For secondary tracks, save is passed on to
     * AudioTrackManager.applyFadeIn.
     */
    fun setTrackFadeIn(fadeInTime: Float, trackType: Int, save: Boolean) {
        when (trackType) {
            0, 1 -> {
                if (mainTrack == null || mainTrack!!.selectedVideoIndex < 0 || mainTrack!!.selectedVideoIndex >= mainTrack!!.videoInformations.size) return
                mainTrack!!.isTrackVolumeChanged = true
                val information = mainTrack!!.videoInformations[mainTrack!!.selectedVideoIndex]
                if (save) {
                    information.fadeInType = 1
                    information.fadeInTime = fadeInTime
                } else {
                    information.soundManager.setLineAmplitudeLeft(1, fadeInTime)
                }
            }

            2, 3, 4 -> if (secondaryTrack != null && secondaryTrack!!.mCurrentSelectPosition >= 0 && secondaryTrack!!.mCurrentSelectPosition <
                    secondaryTrack!!.mSecondaryTrackInformations.size
            ) {
                secondaryTrack!!.needRehandleFade = true
                AudioTrackManager.applyFadeIn(
                        secondaryTrack!!.mSecondaryTrackInformations[secondaryTrack!!.mCurrentSelectPosition], 1, fadeInTime, save
                )
            }

            else -> {}
        }
    }

    /**
     * Counterpart of setTrackFadeIn for the end of the track, using fade type 2.
     */
    fun setTrackFadeOut(fadeOutTime: Float, trackType: Int, save: Boolean) {
        when (trackType) {
            0, 1 -> {
                if (mainTrack == null || mainTrack!!.selectedVideoIndex < 0 || mainTrack!!.selectedVideoIndex >= mainTrack!!.videoInformations.size) return
                mainTrack!!.isTrackVolumeChanged = true
                val information = mainTrack!!.videoInformations[mainTrack!!.selectedVideoIndex]
                if (save) {
                    information.fadeOutType = 2
                    information.fadeOutTime = fadeOutTime
                } else {
                    information.soundManager.setLineAmplitudeRight(2, fadeOutTime)
                }
            }

            2, 3, 4 -> if (secondaryTrack != null && secondaryTrack!!.mCurrentSelectPosition >= 0 &&
                    secondaryTrack!!.mCurrentSelectPosition < secondaryTrack!!.mSecondaryTrackInformations.size
            ) {

                secondaryTrack!!.needRehandleFade = true
                AudioTrackManager.applyFadeOut(
                        secondaryTrack!!.mSecondaryTrackInformations[secondaryTrack!!.mCurrentSelectPosition], 2, fadeOutTime, save
                )
            }

            else -> {}
        }
    }

    /**
     * Sets the secondary edit area to the given height and a wrap-content width, creating params
     * if the view has none.
     */
    private fun setSecondaryLayoutHeight(height: Int) {
        secondaryLayoutParams = mSecondaryTrackEditLayout.layoutParams
        val params = secondaryLayoutParams
        if (params == null) {
            secondaryLayoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    height
            )
        } else {
            params.height = height
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT
        }
        mSecondaryTrackEditLayout.layoutParams = secondaryLayoutParams
    }

    /**
     * The main track offset is scrollOffset less leftPadding, floored at 0. For example, 120
     * and 80 give 40, and 50 and 80 give 0.
     */
    fun alignTrackScroll() {
        val offset = scrollOffset
        val start = leftPadding
        if (offset >= start) {
            mainTrack?.setMoveDistance(offset - start)
            return
        }
        mainTrack?.setMoveDistance(0)
    }

    /**
     * Removes the selected secondary track and its two views, moves the positions of later tracks
     * down by one, records code 9, 40 or 53 for audio, picture or text, and clears the selection.
     * Example removing position 1 of four: old positions 2 and 3 become 1 and 2. When the last
     * track goes, onTracksAvailable(false) runs.
     */
    fun removeSelectedTrack(){
        secondaryTrack?.let {
            if (it.mCurrentSelectPosition >= 0 && it.mCurrentSelectPosition < it.trackInformations.size) {
                it.mInformation = it.trackInformations[it.mCurrentSelectPosition]
                it.trackInformations.removeAt(it.mCurrentSelectPosition)
                it.iconLayout.removeView(it.mInformation.secondaryTrackIconView)
                it.trackLayout.removeView(it.mInformation.soundManager.rootView)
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
                it.mCurrentSelectPosition = -1
                if (it.trackInformations.isEmpty()) {
                    it.listener?.onTracksAvailable(false)
                }
                it.updateContentWidth()
                // The deselection is reported with position -1, since mCurrentSelectPosition was
                // cleared above.
                it.listener?.onTrackSelected(it.mInformation.trackType, "", it.mInformation.uuid, it.mCurrentSelectPosition, false, -1f)
                it.relayoutTracks()
            }
        }
    }
    // Copies the selected secondary track into a new track with the given uuid
    fun addSecondaryTrack(uuid: String) {
        // The copy is added at the end with a new position and keeps the original's width and x.
        // It stays hidden while the original keeps its selected icon, and code 20, 48 or 55 is
        // recorded. The host is told the copy's times only when the controller's current offset is
        // past its start offset.
        secondaryTrack?.let {
            if (it.mCurrentSelectPosition >= 0 && it.mCurrentSelectPosition < it.trackInformations.size) {
                it.mInformation = it.trackInformations[it.mCurrentSelectPosition]
                when (it.mInformation.trackType) {
                    2 -> {
                        val audio = it.audioController
                        val oldInformation = it.mInformation
                        val trackInformations = it.trackInformations
                        // An audio copy carries the original's fades, volume, cut offsets and
                        // waveform image.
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
                                setOnChangeVolumeListener(audio.volumeListener)
                                setOnSecondaryViewListener(audio.audioViewListener)
                                setSecondaryPosition(trackInformations.size)
                                setVolume(volume)
                                setLineAmplitudeLeft(fadeInType, fadeInTime)
                                setLineAmplitudeRight(fadeOutType, fadeOutTime)
                            }
                            secondaryTrackWidth = oldInformation.secondaryTrackWidth
                            soundManager.showTime((secondaryTrackWidth - audio.minWidth) / audio.pixelsPerSecond)
                            defaultSecondaryTrackWidth = oldInformation.defaultSecondaryTrackWidth
                            soundManager.setAmplitudeWidth((this.intactTime * audio.pixelsPerSecond).toInt())
                            position = trackInformations.size
                            soundManager.setAmplitudeTranslationX(this.mAmplitudeDefaultX)
                            soundManager.adjustTranslation(true, this.cutFrontDistance)
                            soundManager.setOnClickSecondaryTrackListener(audio.clickAudioListener)
                        }
                        trackInformations.add(copyInformation)
                        audio.setIconWidth(copyInformation.secondaryTrackIconView, copyInformation.secondaryTrackWidth.toInt())
                        copyInformation.soundManager.setViewSize(copyInformation.secondaryTrackWidth.toInt(), audio.soundHeight)
                        audio.moveListener?.onTrackXChanged(copyInformation, oldInformation.currentX)
                        audio.moveListener?.updateTrackWidth((oldInformation.currentX + copyInformation.secondaryTrackWidth).toInt())
                        oldInformation.secondaryTrackIconView.setSelect(true)
                        copyInformation.soundManager.setViewVisible(false)
                        if (audio.currentOffset > (audio.startOffset)) audio.trackHost?.notifyAudioTrackChanged(((copyInformation.currentX - audio.startOffset) / audio.pixelsPerSecond), ((copyInformation.cutFrontDistance + copyInformation.defaultFrontDistance) / audio.pixelsPerSecond), ((copyInformation.secondaryTrackWidth - audio.minWidth) / audio.pixelsPerSecond), copyInformation.uuid, copyInformation.trackType)
                        copyInformation.soundManager.setAmplitudeDrawable(oldInformation.soundManager.amplitudeDrawable)
                        it.notifySaveOperating(uuid, 20)
                    }
                    3 -> {
                        val picture = it.pictureController
                        val oldInformation = it.mInformation
                        val trackInformations = it.trackInformations
                        // The label lets path inside soundManager.apply refer to the new
                        // information rather than the view.
                        val copyInformation: SecondaryTrackInformation = SecondaryTrackInformation().apply copy@{
                            trackType = 3
                            this.uuid = uuid
                            path = oldInformation.path
                            secondaryTrackIconView = SecondaryTrackIconView(picture.app, trackInformations.size, trackType, picture.clickPictureListener)
                            secondaryTrackIconView.setSecondaryTrackIconPath(path)
                            picture.iconContainer.addView(secondaryTrackIconView)
                            soundManager = SoundAmplitudeView(picture.app, picture.soundParent, 3)
                            soundManager.apply {
                                setOnChangeVolumeListener(picture.volumeListener)
                                setOnSecondaryViewListener(picture.pictureViewListener)
                                setSecondaryPosition(trackInformations.size)
                                setSecondaryPicture(this@copy.path)
                            }
                            secondaryTrackWidth = oldInformation.secondaryTrackWidth
                            val second = (secondaryTrackWidth - picture.minWidth) / picture.pixelsPerSecond
                            soundManager.showTime(second)
                            position = trackInformations.size
                            soundManager.setOnClickSecondaryTrackListener(picture.clickPictureListener)
                        }
                        trackInformations.add(copyInformation)
                        picture.setIconWidth(copyInformation.secondaryTrackIconView, copyInformation.secondaryTrackWidth.toInt())
                        copyInformation.soundManager.setViewSize(copyInformation.secondaryTrackWidth.toInt(), picture.soundHeight)
                        picture.moveListener?.onTrackXChanged(copyInformation, oldInformation.soundManager.rootView.x)
                        picture.moveListener?.updateTrackWidth((oldInformation.soundManager.rootView.x + copyInformation.secondaryTrackWidth).toInt())
                        oldInformation.secondaryTrackIconView.setSelect(true)
                        copyInformation.soundManager.setViewVisible(false)
                        if (picture.currentOffset > (picture.startOffset)) picture.trackHost?.notifyAudioTrackChanged(0f, (copyInformation.soundManager.rootView.x - picture.startOffset) / picture.pixelsPerSecond, (copyInformation.secondaryTrackWidth - picture.minWidth) / picture.pixelsPerSecond, copyInformation.uuid, oldInformation.trackType, false)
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
                            secondaryTrackIconView.setSecondaryTrackIconPath(path)
                            textTrack.iconContainer.addView(secondaryTrackIconView)
                            soundManager = SoundAmplitudeView(textTrack.app, textTrack.soundContainer, 4)
                            soundManager.apply {
                                setOnChangeVolumeListener(textTrack.onChangeVolumeListener)
                                setOnSecondaryViewListener(textTrack.onTextViewListener)
                                setSecondaryPosition(trackInformations.size)
                            }
                            secondaryTrackWidth = oldInformation.secondaryTrackWidth
                            val second = (secondaryTrackWidth - textTrack.doubleMargin) / textTrack.volumeScale
                            soundManager.showTime(second)
                            soundManager.setTextDesc(oldInformation.soundManager.getTextDesc())
                            position = trackInformations.size
                            soundManager.setOnClickSecondaryTrackListener(textTrack.onClickTextListener)
                        }
                        trackInformations.add(copyInformation)
                        textTrack.resizeIcon(copyInformation.secondaryTrackIconView, copyInformation.secondaryTrackWidth.toInt())
                        copyInformation.soundManager.setViewSize(copyInformation.secondaryTrackWidth.toInt(), textTrack.soundHeight)
                        textTrack.positionListener?.onTrackXChanged(copyInformation, oldInformation.soundManager.rootView.x)
                        textTrack.positionListener?.updateTrackWidth((oldInformation.soundManager.rootView.x + copyInformation.secondaryTrackWidth).toInt())
                        oldInformation.secondaryTrackIconView.setSelect(true)
                        copyInformation.soundManager.setViewVisible(false)
                        if (textTrack.currentX > (textTrack.initialX)) textTrack.trackListener?.notifyAudioTrackChanged(0f, (copyInformation.soundManager.rootView.x - textTrack.initialX)/ textTrack.volumeScale, (copyInformation.secondaryTrackWidth - textTrack.doubleMargin) / textTrack.volumeScale, copyInformation.uuid, oldInformation.trackType, false)
                        it.notifySaveOperating(uuid, 55)
                    }
                }
                it.relayoutTracks()
            }
        }
    }

    /**
     * Cuts the selected secondary track (audio, picture or text) at the current scroll position,
     * splitting it into two tracks; the new track gets the given uuid.
     */
    fun cutSecondaryTrack(uuid: String) {
        // The cut point is the controller's current offset. A track whose span does not contain it
        // is left unchanged; relayoutTracks runs whenever a valid track is selected.
        secondaryTrack?.apply {
            if (currentSelectPosition >= 0 && currentSelectPosition < trackInformations.size) {
                currentInformation = trackInformations[currentSelectPosition]
                when (currentInformation.trackType) {
                    2 -> {
                        // A cut is made only when the scroll position lies more than handleWidth
                        // inside the selected track's left edge and minWidth inside its right
                        // one, so each half keeps a length. Otherwise no track is added or changed.
                        audioController.run {
                            //if the current cutting position is included in the selected secondary track
                            if (currentOffset > currentInformation.soundManager.rootView.x + handleWidth
                                    && currentOffset < currentInformation.soundManager.rootView.x + currentInformation.secondaryTrackWidth - minWidth
                            ) {
                                // pendingOffset is the left piece's span plus one handle. Example:
                                // x 200, offset 500 and handleWidth 10 give 310. The left piece
                                // becomes 310 + 10 = 320 wide, and a track of width 800 leaves a
                                // right piece of 800 − 310 + 10 = 500.
                                pendingOffset = currentOffset - currentInformation.soundManager.rootView.x + handleWidth
                                StringBuilder("frontW: ").append(pendingOffset).append(" mCurrentScrollerDistance: ").append(currentOffset)
                                LogWriter.writeTagged("cutAudio")
                                val informationCopy = SecondaryTrackInformation()
                                informationCopy.intactTime = currentInformation.intactTime
                                informationCopy.trackType = 2
                                informationCopy.uuid = uuid
                                // The new piece starts further into the source: with the numbers
                                // above, 300 px past the original's start, plus the original's own
                                // front offsets.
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
                                informationCopy.volume = currentInformation.volume
                                val secondaryTrackView = SoundAmplitudeView(app, soundParent, 2)
                                informationCopy.soundManager = secondaryTrackView
                                secondaryTrackView.setOnChangeVolumeListener(volumeListener)
                                secondaryTrackView.setSecondaryPosition(trackInformations.size)
                                secondaryTrackView.setVolume(informationCopy.volume)
                                secondaryTrackView.setOnSecondaryViewListener(audioViewListener)
                                informationCopy.secondaryTrackWidth = currentInformation.secondaryTrackWidth - pendingOffset + handleWidth
                                secondaryTrackView.showTime((informationCopy.secondaryTrackWidth - minWidth) / pixelsPerSecond)
                                // The default width shrinks by the same span plus the original's
                                // cut, keeping one handle.
                                informationCopy.defaultSecondaryTrackWidth = currentInformation.defaultSecondaryTrackWidth - (pendingOffset + currentInformation.cutFrontDistance) + handleWidth
                                secondaryTrackView.setAmplitudeWidth((informationCopy.intactTime * pixelsPerSecond).toInt())
                                informationCopy.position = trackInformations.size
                                secondaryTrackView.setOnClickSecondaryTrackListener(clickAudioListener)
                                trackInformations.add(informationCopy)
                                // The new piece's waveform is shifted left by the span plus the
                                // size of the original's current shift.
                                informationCopy.mAmplitudeDefaultX =
                                    -(pendingOffset.toFloat() - handleWidth + abs(currentInformation.soundManager.amplitudeView.translationX))
                                secondaryTrackView.setAmplitudeTranslationX(informationCopy.mAmplitudeDefaultX)
                                setIconWidth(secondaryTrackIconView, informationCopy.secondaryTrackWidth.toInt())
                                secondaryTrackView.setViewSize(
                                    informationCopy.secondaryTrackWidth.toInt(),
                                    soundHeight
                                )
                                moveListener?.onTrackXChanged(informationCopy, currentOffset)
                                secondaryTrackView.setAmplitudeDrawable(currentInformation.soundManager.amplitudeDrawable)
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
                                // Fades on the original are cleared only when one is set.
                                if (currentInformation.fadeOutType != 0 || currentInformation.fadeInType != 0) {
                                    //cutting clears the fades of the original track
                                    currentInformation.fadeInType = 0
                                    currentInformation.fadeInTime = 0F
                                    currentInformation.fadeOutType = 0
                                    currentInformation.fadeOutTime = 0F
                                    currentInformation.soundManager.setLineAmplitudeRight(currentInformation.fadeOutType, currentInformation.fadeOutTime)
                                    currentInformation.soundManager.setLineAmplitudeLeft(currentInformation.fadeInType, currentInformation.fadeInTime)
                                }
                                currentInformation.secondaryTrackWidth = pendingOffset + handleWidth
                                currentInformation.soundManager.showTime((currentInformation.secondaryTrackWidth - minWidth) / pixelsPerSecond)
                                // The original's default width becomes its new width plus its cut
                                // front distance.
                                currentInformation.defaultSecondaryTrackWidth = currentInformation.secondaryTrackWidth + currentInformation.cutFrontDistance
                                setIconWidth(
                                    currentInformation.secondaryTrackIconView,
                                    currentInformation.secondaryTrackWidth.toInt()
                                )
                                currentInformation.soundManager.setViewSize(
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
                                // Only a cut is recorded; it reports the original's uuid.
                                notifySaveOperating(currentInformation.uuid, 18)
                            }
                        }
                    }

                    // Picture cut: the same geometry as audio, without source offsets or fades;
                    // records code 41.
                    3 -> {
                        pictureController.run {
                            if (currentOffset > currentInformation.soundManager.rootView.x + handleWidth && currentOffset < currentInformation.soundManager.rootView.x + currentInformation.secondaryTrackWidth - minWidth) {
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
                                secondaryTrackView.setViewSize(
                                    informationCopy.secondaryTrackWidth.toInt(),
                                    soundHeight
                                )
                                moveListener?.onTrackXChanged(informationCopy, currentOffset)
                                informationCopy.secondaryTrackIconView.setSelect(false)
                                informationCopy.soundManager.setViewVisible(false)
                                trackHost?.notifyAudioTrackChanged(
                                    0f,
                                    (informationCopy.soundManager.rootView.x - startOffset) / pixelsPerSecond,
                                    duration,
                                    informationCopy.uuid,
                                    informationCopy.trackType,
                                    false
                                )
                                currentInformation.secondaryTrackWidth = pendingOffset + handleWidth
                                currentInformation.soundManager.showTime((currentInformation.secondaryTrackWidth - minWidth) / pixelsPerSecond)
                                setIconWidth(currentInformation.secondaryTrackIconView, currentInformation.secondaryTrackWidth.toInt())
                                currentInformation.soundManager.setViewSize(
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
                                notifySaveOperating(currentInformation.uuid, 41)
                            }
                        }
                    }

                    // Text cut: margin and doubleMargin play the parts of handleWidth and
                    // minWidth; records code 54.
                    4 -> {
                        textController.run {
                            if (currentX > currentInformation.soundManager.rootView.x + margin && currentX < currentInformation.soundManager.rootView.x + currentInformation.secondaryTrackWidth - doubleMargin) {
                                trackOffset = currentX - currentInformation.soundManager.rootView.x + margin
                                StringBuilder("frontW: ").append(trackOffset).append(" mCurrentScrollerDistance: ").append(currentX)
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
                                informationCopy.secondaryTrackWidth = currentInformation.secondaryTrackWidth - trackOffset + margin
                                val duration = (informationCopy.secondaryTrackWidth - doubleMargin) / volumeScale
                                secondaryTrackView.showTime(duration)
                                secondaryTrackView.setTextDesc(currentInformation.soundManager.getTextDesc())
                                informationCopy.position = trackInformations.size
                                secondaryTrackView.setOnClickSecondaryTrackListener(onClickTextListener)
                                trackInformations.add(informationCopy)
                                resizeIcon(secondaryTrackIconView, informationCopy.secondaryTrackWidth.toInt())
                                secondaryTrackView.setViewSize(
                                    informationCopy.secondaryTrackWidth.toInt(),
                                    soundHeight
                                )
                                positionListener?.onTrackXChanged(informationCopy, currentX)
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
                                currentInformation.secondaryTrackWidth = trackOffset + margin
                                currentInformation.soundManager.showTime((currentInformation.secondaryTrackWidth - doubleMargin) / volumeScale)
                                resizeIcon(currentInformation.secondaryTrackIconView, currentInformation.secondaryTrackWidth.toInt())
                                currentInformation.soundManager.setViewSize(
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
                                notifySaveOperating(currentInformation.uuid, 54)
                            }
                        }
                    }
                }
                relayoutTracks()
            }
        }
    }

    /**
     * Resets to the very start rather than the middle: offset 0, with the cached positions
     * cleared. Assigning scrollX goes through scrollTo; scrollOffset is also set directly, which
     * covers the case where x was already 0 and no scroll change fires.
     */
    fun scrollToMiddle() {
        isFullyVisible = false

        // 恢复至初始位置
        scrollX = 0

        scrollOffset = 0

        cacheX = 0

        mDownX = 0
    }

    // 获取开始播放时间
    fun getStartPlayTime(): String {
        // The play time in seconds is converted to milliseconds for formatting.
        return if (mainTrack != null) {
            mainTrack!!.getFormatCurrentPlayTime((currentPlayTime * 1000).toLong())
        } else "00:00"
    }

    // 获取结束播放时间
    val endPlayTime: String
        get() = mainTrack!!.getFormatCurrentPlayTime((mCurrentTotalTime * 1000).toLong())

    /**
     * Width of 15 seconds plus 7.5 dp. At density 3, 7.5 × 3 = 22.5 rounds to 23, so at 100 px per
     * second the result is 1523.
     */
    private val maxDisplayLengthPx: Int
        get() {
            val pd = (15 * 0.5f * displayDensity).roundToInt()
            return pixelsPerSecond * 15 + pd
        }

    // 获取当前进度条播放时间
    fun getCurrentTime(currentX: Int): String {
        // Clamps to mCurrentTotalTime before formatting. The final format call needs mainTrack to
        // be set.
        var time = 0
        if (mainTrack != null) {
            time = mainTrack!!.getCurrentTime(currentX)
        }
        if (time > mCurrentTotalTime) {
            time = mCurrentTotalTime
        }
        return mainTrack!!.getFormatCurrentPlayTime(time.toLong())
    }

    /**
     * 通过UUID控制对应变化事件去刷新辅助轨道
     */
    fun handleTrackEvent(uuid: String?, changeType: Int, information: TotalInformation) {
        // Brings secondary tracks in line with a saved snapshot after the operation with the given
        // code. The codes match those recorded in this class: 4/38/51 on edge-cut release, 9/40/53
        // on delete, 20/48/55 on copy, 18/41/54 on cut, and 22/49/56 on drag release. Codes 7, 39
        // and 52 are handled in the add/delete group.
        val manager = secondaryTrack ?: return
        with(manager) {
            when (changeType) {

                // 更新相关
                4, 38, 51 -> {
                    // Applies only when both lists have the same size, so indices line up. The
                    // saved width and x, and for audio the fades and cut, are copied onto the live
                    // track.
                    if (!uuid.isNullOrEmpty()) {
                        val sorceInformations = information.secondaryTrackInformations
                        if (sorceInformations.size == mSecondaryTrackInformations.size) {
                            for (index in sorceInformations.indices) {
                                if (uuid == sorceInformations[index].uuid) {
                                    val entry = mSecondaryTrackInformations[index]
                                    val sourceInformation = sorceInformations[index]
                                    when (sourceInformation.trackType) {
                                        3 -> {
                                            val soundAmplitudeView = entry.soundManager
                                            // 更新宽度和渲染
                                            entry.secondaryTrackWidth = sourceInformation.secondaryTrackWidth
                                            soundAmplitudeView.showTime((entry.secondaryTrackWidth - mPictureController.minWidth) / mPictureController.pixelsPerSecond)
                                            soundAmplitudeView.setViewSize(sourceInformation.secondaryTrackWidth.toInt(), mPictureController.soundHeight)
                                            mPictureController.setIconWidth(entry.secondaryTrackIconView, sourceInformation.secondaryTrackWidth.toInt())
                                            if (mPictureController.moveListener != null) {
                                                mPictureController.moveListener!!.onTrackXChanged(entry, sourceInformation.currentX)
                                            }
                                            if (mPictureController.moveListener != null) {
                                                mPictureController.moveListener!!.updateTrackWidth((sourceInformation.currentX + sourceInformation
                                                        .secondaryTrackWidth).toInt())
                                            }
                                        }

                                        2 -> {
                                            val audioAmplitudeView = entry.soundManager
                                            // 更新宽度和渲染
                                            entry.secondaryTrackWidth = sourceInformation.secondaryTrackWidth
                                            audioAmplitudeView.showTime((entry.secondaryTrackWidth - mAudioController.minWidth) / mAudioController.pixelsPerSecond)
                                            entry.fadeOutTime = sourceInformation.fadeOutTime
                                            entry.fadeOutType = sourceInformation.fadeOutType
                                            entry.fadeInType = sourceInformation.fadeInType
                                            entry.fadeInTime = sourceInformation.fadeInTime
                                            audioAmplitudeView.setLineAmplitudeLeft(entry.fadeInType, entry.fadeInTime)
                                            audioAmplitudeView.setLineAmplitudeRight(entry.fadeOutType, entry.fadeOutTime)
                                            audioAmplitudeView.setViewSize(sourceInformation.secondaryTrackWidth.toInt(), mAudioController.soundHeight)
                                            mAudioController.setIconWidth(entry.secondaryTrackIconView, sourceInformation.secondaryTrackWidth.toInt())
                                            if (mAudioController.moveListener != null) {
                                                mAudioController.moveListener!!.onTrackXChanged(entry, sourceInformation.currentX)
                                            }
                                            if (mAudioController.moveListener != null) {
                                                mAudioController.moveListener!!.updateTrackWidth((sourceInformation.currentX + sourceInformation
                                                        .secondaryTrackWidth).toInt())
                                            }
                                            // The waveform moves by the change in cut: a cut going
                                            // from 30 to 50 shifts it by 20.
                                            if (entry.cutFrontDistance != sourceInformation.cutFrontDistance) {
                                                audioAmplitudeView.adjustTranslation(true, sourceInformation.cutFrontDistance - entry.cutFrontDistance)
                                            }
                                            entry.cutFrontDistance = sourceInformation.cutFrontDistance
                                        }

                                        4 -> {
                                            val textAmplitudeView = entry.soundManager
                                            // 更新宽度和渲染
                                            entry.secondaryTrackWidth = sourceInformation.secondaryTrackWidth
                                            textAmplitudeView.showTime((entry.secondaryTrackWidth - mTextController.doubleMargin) / mTextController.volumeScale)
                                            textAmplitudeView.setViewSize(sourceInformation.secondaryTrackWidth.toInt(), mTextController.soundHeight)
                                            mTextController.resizeIcon(entry.secondaryTrackIconView, sourceInformation.secondaryTrackWidth.toInt())
                                            if (mTextController.positionListener != null) {
                                                mTextController.positionListener!!.onTrackXChanged(entry, sourceInformation.currentX)
                                            }
                                            if (mTextController.positionListener != null) {
                                                mTextController.positionListener!!.updateTrackWidth((sourceInformation.currentX + sourceInformation
                                                        .secondaryTrackWidth).toInt())
                                            }
                                        }
                                        else -> {}
                                    }
                                    notifyTrackPosition(index)
                                    break
                                }
                            }
                        }
                        relayoutTracks()
                    }
                }

                // Adds or removes one track, depending on which list is longer. The area is shown
                // for the first track and hidden after the last one is removed.
                7, 9, 20, 39, 40, 48, 52, 53, 55 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val sorceInformations = information.secondaryTrackInformations
                        if (sorceInformations.size > mSecondaryTrackInformations.size) {
                            // 需要添加轨道
                            if (mSecondaryTrackInformations.isEmpty()) {
                                listener?.onTracksAvailable(true)
                            }
                            for (sourceInformation in sorceInformations) {
                                if (uuid == sourceInformation.uuid) {
                                    when (sourceInformation.trackType) {
                                        4 -> mTextController.addOrRemoveTrack(sourceInformation, mSecondaryTrackInformations, true)

                                        2 -> mAudioController.updateTrackList(sourceInformation, mSecondaryTrackInformations, true)

                                        3 -> mPictureController.updateTrackList(sourceInformation, mSecondaryTrackInformations, true)
                                        else -> {}
                                    }
                                    break
                                }
                            }
                        } else if (sorceInformations.size < mSecondaryTrackInformations.size) {
                            // 需要删除轨道

                            for (index in mSecondaryTrackInformations.indices) {
                                if (uuid == mSecondaryTrackInformations[index].uuid) {
                                    if (currentSelectPosition == index) {
                                        deselectTrack()
                                    }
                                    when (mSecondaryTrackInformations[index].trackType) {
                                        4 -> mTextController.addOrRemoveTrack(mSecondaryTrackInformations[index], mSecondaryTrackInformations, false)

                                        2 -> mAudioController.updateTrackList(mSecondaryTrackInformations[index], mSecondaryTrackInformations, false)

                                        3 -> mPictureController.updateTrackList(mSecondaryTrackInformations[index], mSecondaryTrackInformations, false)
                                        else -> {}
                                    }
                                    if (mSecondaryTrackInformations.isEmpty()) {
                                        listener?.onTracksAvailable(false)
                                    }
                                    break
                                }
                            }
                        }
                        relayoutTracks()
                    }
                }

                // Restores a cut. If the snapshot has more tracks, the first snapshot track
                // missing from the live list is rebuilt and appended. If it has fewer, the first
                // live track missing from the snapshot is removed and later positions move down.
                // Either way, the track with the uuid then takes the snapshot's width and fades.
                // The controller's selected field serves as a not-found flag during each search.
                18, 41, 54 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val sorceInformations = information.secondaryTrackInformations
                        for (index in mSecondaryTrackInformations.indices) {
                            if (uuid == mSecondaryTrackInformations[index].uuid) {
                                when (mSecondaryTrackInformations[index].trackType) {
                                    4 -> mTextController.syncTracks(uuid, mSecondaryTrackInformations, sorceInformations)

                                    2 -> {
                                        if (sorceInformations.size > mSecondaryTrackInformations.size) {
                                            var j: Int
                                            j = 0
                                            while (j < sorceInformations.size) {
                                                mAudioController.selected = true
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (sorceInformations[j].uuid == information1.uuid) {
                                                        mAudioController.selected = false
                                                        break
                                                    }
                                                }
                                                if (mAudioController.selected) {
                                                    mAudioController.mInformation = sorceInformations[j]
                                                    mAudioController.mInformation.position = mSecondaryTrackInformations.size
                                                    val iconView = SecondaryTrackIconView(mAudioController.app, mAudioController.mInformation.position, mAudioController.mInformation.trackType, mAudioController.clickAudioListener)
                                                    mAudioController.mInformation.secondaryTrackIconView = iconView
                                                    mAudioController.iconContainer.addView(iconView)
                                                    mAudioController.mInformation.soundManager = SoundAmplitudeView(mAudioController.app, mAudioController.soundParent, 2)
                                                    mAudioController.mInformation.soundManager.setOnChangeVolumeListener(mAudioController.volumeListener)
                                                    mAudioController.mInformation.soundManager.showTime((mAudioController.mInformation.secondaryTrackWidth - mAudioController.minWidth) / mAudioController.pixelsPerSecond)
                                                    mAudioController.mInformation.soundManager.setOnSecondaryViewListener(mAudioController.audioViewListener)
                                                    mAudioController.mInformation.soundManager.setSecondaryPosition(mAudioController.mInformation.position)
                                                    mAudioController.mInformation.soundManager.setAmplitudeWidth((mAudioController.mInformation.intactTime * mAudioController.pixelsPerSecond).toInt())
                                                    mAudioController.mInformation.soundManager.setAmplitudeTranslationX(mAudioController.mInformation.mAmplitudeDefaultX)
                                                    mAudioController.mInformation.soundManager.adjustTranslation(true, mAudioController.mInformation.cutFrontDistance)
                                                    mAudioController.mInformation.soundManager.setOnClickSecondaryTrackListener(mAudioController.clickAudioListener)
                                                    mAudioController.mInformation.soundManager.setVolume(mAudioController.mInformation.volume)
                                                    mAudioController.mInformation.soundManager.setLineAmplitudeLeft(mAudioController.mInformation.fadeInType, mAudioController.mInformation.fadeInTime)
                                                    mAudioController.mInformation.soundManager.setLineAmplitudeRight(mAudioController.mInformation.fadeOutType, mAudioController.mInformation.fadeOutTime)
                                                    mSecondaryTrackInformations.add(mAudioController.mInformation)
                                                    mAudioController.setIconWidth(iconView, mAudioController.mInformation.secondaryTrackWidth.toInt())
                                                    mAudioController.mInformation.soundManager.setViewSize(mAudioController.mInformation.secondaryTrackWidth.toInt(), mAudioController.soundHeight)

                                                    // 回调出去
                                                    if (mAudioController.moveListener != null) {
                                                        mAudioController.moveListener!!.onTrackXChanged(mAudioController.mInformation, mAudioController.mInformation.currentX)
                                                    }
                                                    if (mAudioController.moveListener != null) {
                                                        mAudioController.moveListener!!.updateTrackWidth((mAudioController.mInformation.currentX + mAudioController.mInformation
                                                                .secondaryTrackWidth).toInt())
                                                    }
                                                    // Waveform width is the default width above
                                                    // minWidth, capped at maxAudioLength.
                                                    var secondaryTrackWidth = (mAudioController.mInformation.defaultSecondaryTrackWidth - mAudioController.minWidth).toInt()
                                                    if (secondaryTrackWidth > mAudioController.maxAudioLength) {
                                                        secondaryTrackWidth = mAudioController.maxAudioLength
                                                    }
                                                    if (mAudioController.audioLoader != null) {
                                                        mAudioController.audioLoader!!.generateWaveform(mAudioController.mInformation.path, secondaryTrackWidth, mAudioController.soundHeight - DensityUtils.dp2px(mAudioController.app, 4),
                                                                mAudioController.mInformation.uuid, false)
                                                    }
                                                    mAudioController.mInformation.soundManager.setViewVisible(false)
                                                    mAudioController.mInformation.secondaryTrackIconView.setSelect(false)
                                                    break
                                                }
                                                j++
                                            }
                                            mAudioController.pendingInformation = null
                                            for (information1 in sorceInformations) {
                                                if (uuid == information1.uuid) {
                                                    mAudioController.pendingInformation = information1
                                                    break
                                                }
                                            }
                                            if (mAudioController.pendingInformation != null) {
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (uuid == information1.uuid) {
                                                        information1.secondaryTrackWidth = mAudioController.pendingInformation!!.secondaryTrackWidth
                                                        information1.defaultSecondaryTrackWidth = mAudioController.pendingInformation!!.defaultSecondaryTrackWidth
                                                        information1.fadeOutTime = mAudioController.pendingInformation!!.fadeOutTime
                                                        information1.fadeOutType = mAudioController.pendingInformation!!.fadeOutType
                                                        information1.fadeInTime = mAudioController.pendingInformation!!.fadeInTime
                                                        information1.fadeInType = mAudioController.pendingInformation!!.fadeInType
                                                        information1.soundManager.showTime((information1.secondaryTrackWidth - mAudioController.minWidth) / mAudioController.pixelsPerSecond)
                                                        information1.soundManager.setLineAmplitudeRight(information1.fadeOutType, information1.fadeOutTime)
                                                        information1.soundManager.setLineAmplitudeLeft(information1.fadeInType, information1.fadeInTime)
                                                        information1.soundManager.setViewSize(mAudioController.pendingInformation!!.secondaryTrackWidth.toInt(), mAudioController.soundHeight)
                                                        mAudioController.setIconWidth(information1.secondaryTrackIconView, mAudioController.pendingInformation!!.secondaryTrackWidth.toInt())
                                                        if (mAudioController.moveListener != null) {
                                                            mAudioController.moveListener!!.updateTrackWidth((mAudioController.pendingInformation!!.currentX + mAudioController.pendingInformation!!
                                                                    .secondaryTrackWidth).toInt())
                                                        }
                                                        break
                                                    }
                                                }
                                            }
                                        } else if (sorceInformations.size < mSecondaryTrackInformations.size) {
                                            var j: Int
                                            j = 0
                                            while (j < mSecondaryTrackInformations.size) {
                                                mAudioController.selected = true
                                                for (information1 in sorceInformations) {
                                                    if (mSecondaryTrackInformations[j].uuid == information1.uuid) {
                                                        mAudioController.selected = false
                                                        break
                                                    }
                                                }
                                                if (mAudioController.selected) {
                                                    mAudioController.iconContainer.removeView(mSecondaryTrackInformations[j].secondaryTrackIconView)
                                                    mAudioController.soundParent.removeView(mSecondaryTrackInformations[j].soundManager.rootView)

                                                    // 回调出去
                                                    if (mAudioController.moveListener != null) {
                                                        mAudioController.moveListener!!.onTrackDeleted(j)
                                                    }
                                                    mSecondaryTrackInformations.remove(mSecondaryTrackInformations[j])
                                                    // 重新设置后续轨道的位置
                                                    for (i in j until mSecondaryTrackInformations.size) {
                                                        mSecondaryTrackInformations[i].position = mSecondaryTrackInformations[i].position - 1
                                                        mSecondaryTrackInformations[i].soundManager.setSecondaryPosition(mSecondaryTrackInformations[i].position)
                                                        mSecondaryTrackInformations[i].secondaryTrackIconView.position = (mSecondaryTrackInformations[i].position)
                                                    }
                                                    break
                                                }
                                                j++
                                            }
                                            mAudioController.pendingInformation = null
                                            for (information1 in sorceInformations) {
                                                if (uuid == information1.uuid) {
                                                    mAudioController.pendingInformation = information1
                                                    break
                                                }
                                            }
                                            if (mAudioController.pendingInformation != null) {
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (uuid == information1.uuid) {
                                                        information1.secondaryTrackWidth = mAudioController.pendingInformation!!.secondaryTrackWidth
                                                        information1.defaultSecondaryTrackWidth = mAudioController.pendingInformation!!.defaultSecondaryTrackWidth
                                                        information1.fadeOutTime = mAudioController.pendingInformation!!.fadeOutTime
                                                        information1.fadeOutType = mAudioController.pendingInformation!!.fadeOutType
                                                        information1.fadeInTime = mAudioController.pendingInformation!!.fadeInTime
                                                        information1.fadeInType = mAudioController.pendingInformation!!.fadeInType
                                                        information1.soundManager.showTime((information1.secondaryTrackWidth - mAudioController.minWidth) / mAudioController.pixelsPerSecond)
                                                        information1.soundManager.setLineAmplitudeRight(information1.fadeOutType, information1.fadeOutTime)
                                                        information1.soundManager.setLineAmplitudeLeft(information1.fadeInType, information1.fadeInTime)
                                                        information1.soundManager.setViewSize(mAudioController.pendingInformation!!.secondaryTrackWidth.toInt(), mAudioController.soundHeight)
                                                        mAudioController.setIconWidth(information1.secondaryTrackIconView, mAudioController.pendingInformation!!.secondaryTrackWidth.toInt())
                                                        if (mAudioController.moveListener != null) {
                                                            mAudioController.moveListener!!.updateTrackWidth((mAudioController.pendingInformation!!.currentX + mAudioController.pendingInformation!!
                                                                    .secondaryTrackWidth).toInt())
                                                        }
                                                        break
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    3 -> {
                                        if (sorceInformations.size > mSecondaryTrackInformations.size) {
                                            var j: Int
                                            j = 0
                                            while (j < sorceInformations.size) {
                                                mPictureController.selected = true
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (sorceInformations[j].uuid == information1.uuid) {
                                                        mPictureController.selected = false
                                                        break
                                                    }
                                                }
                                                if (mPictureController.selected) {
                                                    mPictureController.mInformation = sorceInformations[j]
                                                    mPictureController.mInformation.position = mSecondaryTrackInformations.size
                                                    val iconView = SecondaryTrackIconView(mPictureController.app, mPictureController.mInformation.position, mPictureController.mInformation.trackType, mPictureController.clickPictureListener)
                                                    iconView.setSecondaryTrackIconPath(mPictureController.mInformation
                                                            .path)
                                                    mPictureController.mInformation.secondaryTrackIconView = iconView
                                                    mPictureController.iconContainer.addView(iconView)
                                                    mPictureController.mInformation.soundManager = SoundAmplitudeView(mPictureController.app, mPictureController.soundParent, 3)
                                                    mPictureController.mInformation.soundManager.setOnChangeVolumeListener(mPictureController.volumeListener)
                                                    mPictureController.mInformation.soundManager.showTime((mPictureController.mInformation.secondaryTrackWidth - mPictureController.minWidth) / mPictureController.pixelsPerSecond)
                                                    mPictureController.mInformation.soundManager.setOnSecondaryViewListener(mPictureController.pictureViewListener)
                                                    mPictureController.mInformation.soundManager.setSecondaryPosition(mPictureController.mInformation.position)
                                                    mPictureController.mInformation.soundManager.setSecondaryPicture(mPictureController.mInformation.path)
                                                    mPictureController.mInformation.soundManager.setOnClickSecondaryTrackListener(mPictureController.clickPictureListener)
                                                    // 添加到集合中
                                                    mSecondaryTrackInformations.add(mPictureController.mInformation)
                                                    mPictureController.setIconWidth(iconView, mPictureController.mInformation.secondaryTrackWidth.toInt())
                                                    mPictureController.mInformation.soundManager.setViewSize(mPictureController.mInformation.secondaryTrackWidth.toInt(), mPictureController.soundHeight)

                                                    // 回调出去
                                                    if (mPictureController.moveListener != null) {
                                                        mPictureController.moveListener!!.onTrackXChanged(mPictureController.mInformation, mPictureController.mInformation.currentX)
                                                    }
                                                    if (mPictureController.moveListener != null) {
                                                        mPictureController.moveListener!!.updateTrackWidth((mPictureController.mInformation.currentX + mPictureController.mInformation
                                                                .secondaryTrackWidth).toInt())
                                                    }
                                                    mPictureController.mInformation.soundManager.setViewVisible(false)
                                                    mPictureController.mInformation.secondaryTrackIconView.setSelect(false)
                                                    break
                                                }
                                                j++
                                            }
                                            mPictureController.pendingInformation = null
                                            for (information1 in sorceInformations) {
                                                if (uuid == information1.uuid) {
                                                    mPictureController.pendingInformation = information1
                                                    break
                                                }
                                            }
                                            if (mPictureController.pendingInformation != null) {
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (uuid == information1.uuid) {
                                                        information1.secondaryTrackWidth = mPictureController.pendingInformation!!.secondaryTrackWidth
                                                        information1.soundManager.showTime((information1.secondaryTrackWidth - mPictureController.minWidth) / mPictureController.pixelsPerSecond)
                                                        information1.soundManager.setViewSize(mPictureController.pendingInformation!!.secondaryTrackWidth.toInt(), mPictureController.soundHeight)
                                                        mPictureController.setIconWidth(information1.secondaryTrackIconView, mPictureController.pendingInformation!!.secondaryTrackWidth.toInt())
                                                        if (mPictureController.moveListener != null) {
                                                            mPictureController.moveListener!!.updateTrackWidth((mPictureController.pendingInformation!!.currentX + mPictureController.pendingInformation!!
                                                                    .secondaryTrackWidth).toInt())
                                                        }
                                                        break
                                                    }
                                                }
                                            }
                                        } else if (sorceInformations.size < mSecondaryTrackInformations.size) {
                                            var j: Int
                                            j = 0
                                            while (j < mSecondaryTrackInformations.size) {
                                                mPictureController.selected = true
                                                for (information1 in sorceInformations) {
                                                    if (mSecondaryTrackInformations[j].uuid == information1.uuid) {
                                                        mPictureController.selected = false
                                                        break
                                                    }
                                                }
                                                if (mPictureController.selected) {
                                                    mPictureController.iconContainer.removeView(mSecondaryTrackInformations[j].secondaryTrackIconView)
                                                    mPictureController.soundParent.removeView(mSecondaryTrackInformations[j].soundManager.rootView)

                                                    // 回调出去
                                                    if (mPictureController.moveListener != null) {
                                                        mPictureController.moveListener!!.onTrackDeleted(j)
                                                    }
                                                    mSecondaryTrackInformations.remove(mSecondaryTrackInformations[j])
                                                    // 重新设置后续轨道的位置
                                                    for (i in j until mSecondaryTrackInformations.size) {
                                                        mSecondaryTrackInformations[i].position = mSecondaryTrackInformations[i].position - 1
                                                        mSecondaryTrackInformations[i].soundManager.setSecondaryPosition(mSecondaryTrackInformations[i].position)
                                                        mSecondaryTrackInformations[i].secondaryTrackIconView.position = (mSecondaryTrackInformations[i].position)
                                                    }
                                                    break
                                                }
                                                j++
                                            }
                                            mPictureController.pendingInformation = null
                                            for (information1 in sorceInformations) {
                                                if (uuid == information1.uuid) {
                                                    mPictureController.pendingInformation = information1
                                                    break
                                                }
                                            }
                                            if (mPictureController.pendingInformation != null) {
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (uuid == information1.uuid) {
                                                        information1.secondaryTrackWidth = mPictureController.pendingInformation!!.secondaryTrackWidth
                                                        information1.soundManager.showTime((information1.secondaryTrackWidth - mPictureController.minWidth) / mPictureController.pixelsPerSecond)
                                                        information1.soundManager.setViewSize(mPictureController.pendingInformation!!.secondaryTrackWidth.toInt(), mPictureController.soundHeight)
                                                        mPictureController.setIconWidth(information1.secondaryTrackIconView, mPictureController.pendingInformation!!.secondaryTrackWidth.toInt())
                                                        if (mPictureController.moveListener != null) {
                                                            mPictureController.moveListener!!.updateTrackWidth((mPictureController.pendingInformation!!.currentX + mPictureController.pendingInformation!!
                                                                    .secondaryTrackWidth).toInt())
                                                        }
                                                        break
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                                break
                            }
                        }
                        relayoutTracks()
                    }
                }

                // 同步轨道位置
                22, 49, 56 -> {
                    // Restoring a drag needs equal list sizes. The track takes the snapshot's x,
                    // and the total width is refreshed from its right edge.
                    if (!uuid.isNullOrEmpty()) {
                        val sorceInformations = information.secondaryTrackInformations
                        if (sorceInformations.size == mSecondaryTrackInformations.size) {
                            for (index in sorceInformations.indices) {
                                if (uuid == sorceInformations[index].uuid) {
                                    manager.onTrackXChanged(mSecondaryTrackInformations[index], sorceInformations[index].currentX)
                                    manager.updateTrackWidth((sorceInformations[index].currentX + sorceInformations[index]
                                            .secondaryTrackWidth).toInt())
                                    break
                                }
                            }
                            relayoutTracks()
                        }
                    }
                }

                // Restores an audio fade-in. The snapshot entry is read at the same index as the
                // live one, so both lists must be in the same order and the snapshot must be at
                // least as long.
                25 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val tempInformation = mSecondaryTrackInformations
                        val changeInformation = information.secondaryTrackInformations
                        for (index in tempInformation.indices) {
                            if (uuid == tempInformation[index].uuid) {
                                if (tempInformation[index].trackType == 2) {
                                    tempInformation[index].fadeInType = changeInformation[index].fadeInType
                                    tempInformation[index].fadeInTime = changeInformation[index].fadeInTime
                                    tempInformation[index].soundManager.setLineAmplitudeLeft(changeInformation[index].fadeInType, changeInformation[index].fadeInTime)
                                    break
                                }
                            }
                        }
                    }
                }

                // Fade-out counterpart of code 25, with the same index rule.
                32 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val tempInformation = mSecondaryTrackInformations
                        val changeInformation = information.secondaryTrackInformations
                        for (index in tempInformation.indices) {
                            if (uuid == tempInformation[index].uuid) {
                                if (tempInformation[index].trackType == 2) {
                                    tempInformation[index].fadeOutType = changeInformation[index].fadeOutType
                                    tempInformation[index].fadeOutTime = changeInformation[index].fadeOutTime
                                    tempInformation[index].soundManager.setLineAmplitudeRight(changeInformation[index].fadeOutType, changeInformation[index].fadeOutTime)
                                    break
                                }
                            }
                        }
                    }
                }

                // Volume counterpart of code 25, with the same index rule.
                33 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val tempInformation = mSecondaryTrackInformations
                        val changeInformation = information.secondaryTrackInformations
                        for (index in tempInformation.indices) {
                            if (uuid == tempInformation[index].uuid) {
                                if (tempInformation[index].trackType == 2) {
                                    tempInformation[index].volume = changeInformation[index].volume
                                    tempInformation[index].soundManager.setVolume(changeInformation[index].volume)
                                    break
                                }
                            }
                        }
                    }
                }

                // Restores a text: the index is found in the snapshot list and applied to the live
                // list.
                67 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val tempInformation = mSecondaryTrackInformations
                        val changeInformation = information.secondaryTrackInformations
                        for (index in changeInformation.indices) {
                            if (uuid == changeInformation[index].uuid) {
                                tempInformation[index].path = changeInformation[index].path
                                tempInformation[index].soundManager.setTextDesc(changeInformation[index].path)
                                break
                            }
                        }
                    }
                }

                // Full reload from the snapshot, deselecting first when tracks are about to
                // disappear.
                69 -> {
                    if (mSecondaryTrackInformations.size > information.secondaryTrackInformations.size) {
                        // 取消选中
                        deselectTrack()
                    }
                    loadTracks(information.secondaryTrackInformations)
                }
                else -> {}
            }
        }
    }
    /**
     * Restores the saved zoom. dragOffset2 is set first so the next finger up does not record this
     * as a new zoom operation. updateZoom runs only when the zoom differs.
     */
    fun applyTotalInformation(informations: TotalInformation) {
        dragOffset2 = informations.zoomProportion
        if (informations.zoomProportion != zoomProportion) {
            zoomProportion = informations.zoomProportion
            updateZoom(true)
        }
    }


    /**
     * Unlike the listeners passed at construction, this one is also forwarded to tracks that
     * already exist.
     */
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
     * Each overlapping secondary track under the touch adds one entry.
     */
    override fun onTrackTouched(position: Int, selected: Boolean) {
        val item = ScrollState()
        item.index = position
        item.changed = selected
        pendingItems.add(item)
    }

    /**
     * Clearing cutting keeps handleTransitionTouch from deselecting the secondary track on this
     * touch's tap, which the gesture detector handles before finger up sets cutting again.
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
        return secondaryTrack?.trackInformations?.size ?: 0
    }

    override fun getOtherTrackSize(): Int {
        return getSecondaryTrackSize()
    }


    /**
     * Handles down, tap and long press for onTouch. onDown resets per-touch state and hit-tests
     * the main track, a tap selects a transition, a clip or a secondary track, and a long press
     * starts a track drag.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Runs before onTouch's switch for the same event. If a track has already reported a press
         * (pressSelectPosition is 0 or more), the main-track hit-test is skipped.
         */
        override fun onDown(e: MotionEvent): Boolean {
            LogWriter.writeTagged("gesture")
            positionListener?.onTouchDown()
            stopScrollAnimation()
            // Kept so that drags starting later in this touch can seed the velocity tracker;
            // finger up recycles it.
            lastEvent = MotionEvent.obtain(e)
            dragStartX = 0
            flingOffset = 0f
            downX = e.rawX
            downY = e.rawY
            lastX = e.x
            lastY = e.y
            lastTouchTime = System.currentTimeMillis()
            dragOffset = 0
            lastDragX = e.x.toInt()
            lastTouchX = lastDragX

            StringBuilder("onDown mPressSelectPosition: $pressSelectPosition")
            LogWriter.writeTagged("gesture")
            if (pressSelectPosition < 0) {
                handleVideoTouch(this@CustomEditScroller, e.x, e.y)
            }
            return super.onDown(e)
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            LogWriter.writeTagged("gesture")
            // With no overlapping secondary tracks recorded, the tap goes to the main track;
            // otherwise it cycles the secondary selection.
            if (pendingItems.isEmpty()) {
                handleTransitionTouch(this@CustomEditScroller, e.x, e.y)
            } else {
                cycleSecondarySelection(this@CustomEditScroller)
            }
            return super.onSingleTapUp(e)
        }

        /**
         * Does nothing unless a track reported a press. A clip long press lays out the reorder
         * row, and a secondary long press starts a drag.
         */
        override fun onLongPress(e: MotionEvent) {
            super.onLongPress(e)
            LogWriter.writeTagged("gesture")
            if (pressSelectPosition < 0 || secondaryTouchIndex == -1)
                return

            when (secondaryTouchIndex) {
                0, 1 -> {
                    startTrackDrag()
                    alignTrackScroll()
                    LogWriter.writeTagged("adjustPosition")
                    // Saved so that finger up can scroll back here.
                    pendingPosition = scrollOffset

                    mainTrack?.let { track ->
                        val index = pressSelectPosition
                        val touchX = scrollOffset + lastX
                        val touchY = lastY
                        if (index in 0..<track.videoInformations.size) {
                            track.trackContainer.visibility = View.VISIBLE
                            val thumbManager = track.thumbnailManager
                            if (index in thumbManager.positionInfos.indices) {
                                // Lays the thumbnails out in a row with the pressed one centred
                                // under the finger. Example with itemSize 100, index 2 and touch x
                                // 1000: startX is 1000 − 200 − 50 = 750, and item 2 lands at 950,
                                // centred on 1000.
                                thumbManager.startX = touchX - thumbManager.itemSize * index - thumbManager.halfItemSize
                                thumbManager.endX = thumbManager.startX + thumbManager.positionInfos.size * thumbManager.itemSize
                                thumbManager.currentPosition = index
                                thumbManager.positionList.clear()
                                for (step in thumbManager.positionInfos.indices) {
                                    thumbManager.positionList.add(step)
                                    val imageView = thumbManager.positionInfos[step].view
                                    val positionInfo = thumbManager.positionInfos[step]
                                    // Cached thumbnail first, otherwise a frame decoded from the video
                                    val bitmap = BitmapCacheUtils
                                        .getBitmap(ThumbsHelper.urlToDir[positionInfo.name] + positionInfo.index)
                                        ?: FFmpeg.getUtils2().getVideoPreviewFrame(positionInfo.name, thumbManager.itemSize, thumbManager.itemSize)

                                    imageView.setImageBitmap(bitmap)
                                    // Each thumbnail sits at startX + itemSize × step.
                                    thumbManager.positionInfos[step].view.translationX = thumbManager.startX + thumbManager.itemSize * step

                                    // The pressed thumbnail is raised and placed at the finger's
                                    // y; the others sit at maxTranslation.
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

                2, 3, 4 -> {
                    startTrackDrag()
                    alignTrackScroll()
                    // The candidates recorded for this touch are dropped.
                    pendingItems.clear()
                }
            }
        }
    }

    /**
     * A new touch stops the edge auto-scroll and the pending settle, and is not a finger-up.
     */
    private fun stopScrollAnimation() {
        stopAutoScroll()
        removeCallbacks(settleRunnable)
        isPointUp = false
    }

    /**
     * A long press starts dragging the pressed track; scrolling stays off until the finger is up.
     */
    private fun startTrackDrag() {
        trackDragging = true
        autoScrollEnabled = false
        velocityTracker.clear()
        lastEvent?.apply {
            velocityTracker.addMovement(this)
        }
    }

    /**
     * Re-posts the edge auto-scroll while it is running.
     */
    fun startScrolling() {
        if (autoScrolling) {
            postDelayed(autoScrollRunnable, 10)
        }
    }


    /**
     * Static helpers that take the view, so they can reach its private fields.
     */
    companion object {
        /**
         * Hit-tests a down on the main track, within x from scrollLimit to leftPadding2 and y from
         * endDistance to itemSpan. With no clip selected, it reports the clip under the finger as
         * pressed. On a selected clip, it starts a left or right trim within sidePadding of an
         * edge, or reports a press elsewhere on the clip.
         */
        @JvmStatic
        private fun handleVideoTouch(view: CustomEditScroller, x: Float, y: Float) {
            LogWriter.writeTagged("you9999")
            // Left bound: 0 once scrolled past leftPadding, otherwise the spacer's remaining
            // width. Example with leftPadding 468 and scrollOffset 100: 368, or 296 with a
            // selected clip and edgeGap 72.
            view.scrollLimit = if (view.scrollOffset >= view.leftPadding) {
                0
            } else {
                if (view.clipSelected) view.leftPadding - view.scrollOffset - view.edgeGap else view.leftPadding - view.scrollOffset
            }
            // Right bound near the end. Example with width 3000, leftPadding 468 and scrollOffset
            // 2700: 3000 − 2232 = 768 with a clip selected and 696 without. Before that point it
            // is the screen width.
            view.leftPadding2 = if (view.scrollOffset >= view.thumbsLayout!!.width - view.leftPadding) {
                if (view.clipSelected) view.thumbsLayout!!.width - (view.scrollOffset - view.leftPadding) else view.thumbsLayout!!.width - (view.scrollOffset - view.leftPadding) - view.edgeGap
            } else {
                view.screenWidth
            }
            if (x in view.scrollLimit.toFloat()..view.leftPadding2.toFloat()) {
                if (y >= view.endDistance && y <= view.itemSpan) {
                    LogWriter.writeTagged("you9999")
                    val mainTrack = view.mainTrack ?: return
                    // Converts to track coordinates: scrollOffset 100, x 400 and leftPadding 468
                    // give 32.
                    val normalizedX = view.scrollOffset + x - view.leftPadding

                    var currentEndDistanceDistance = view.endDistance
                    val normalizedY = y - currentEndDistanceDistance

                    LogWriter.writeTagged("you9999")
                    // With no valid selection, the first clip whose outline contains the point is
                    // reported as pressed.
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
                        // The selected clip's span, widened by sidePadding on each side to take in
                        // its handles.
                        mainTrack.segmentStartX = min(mainTrack.selectedVertex!!.bottomLeft.x, mainTrack.selectedVertex!!.topLeft.x) - mainTrack.sidePadding
                        mainTrack.segmentEndX = max(mainTrack.selectedVertex!!.bottomRight.x, mainTrack.selectedVertex!!.topRight.x) + mainTrack.sidePadding
                        StringBuilder("mLastFourVertex is not null!!!!!!!!!!!!! left: ${mainTrack.segmentStartX} leftR: ${mainTrack.segmentStartX + mainTrack.sidePadding} right: ${mainTrack.segmentEndX}").also {
                            LogWriter.writeTagged("you9999")
                        }
                        // A touch outside that span ends the trim without scrolling, then looks
                        // for another clip under the point.
                        if (normalizedX < mainTrack.segmentStartX || normalizedX > mainTrack.segmentEndX) {
                            LogWriter.writeTagged("you9999")
                            mainTrack.trackHostListener.onTrimEnded(mainTrack.selectedVideoIndex, false)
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
                            // Left handle: within sidePadding of the span start. The right handle
                            // below is within sidePadding of the span end.
                            mainTrack.trackHostListener.onTrimStarted(mainTrack.selectedVideoIndex, true)
                        } else if (normalizedX <= mainTrack.segmentEndX && normalizedX >= mainTrack.segmentEndX - mainTrack.sidePadding) {
                            mainTrack.trackHostListener.onTrimStarted(mainTrack.selectedVideoIndex, false)
                        }else{
                            LogWriter.writeTagged("you9999")
                            // A touch on the clip body is reported as a press on the selected
                            // clip.
                            mainTrack.pressTrackListener?.onTrackPressed(mainTrack.selectedVideoIndex, view.mainTrack!!.videoInformations.get(mainTrack.selectedVideoIndex).trackType)
                            return
                        }
                    }
                }
            }
            LogWriter.writeTagged("you9999")
        }

        /**
         * Handles a tap. Inside the main band, it first looks for a transition under the point
         * while hasSelection is false; a hit deselects the clip and reports the transition with
         * the overlap of its two neighbours, and a miss selects the clip at the point. Outside the
         * band, it cancels main and secondary selections under the conditions below.
         */
        @JvmStatic
        private fun handleTransitionTouch(view: CustomEditScroller, x: Float, y: Float) {
            view.scrollLimit = if (view.scrollOffset >= view.leftPadding) {
                0
            } else {
                if (view.clipSelected) view.leftPadding - view.scrollOffset - view.edgeGap else view.leftPadding - view.scrollOffset
            }
            view.leftPadding2 = if (view.scrollOffset >= view.thumbsLayout!!.width - view.leftPadding) {
                if (view.clipSelected) view.thumbsLayout!!.width - (view.scrollOffset - view.leftPadding) else view.thumbsLayout!!.width - (view.scrollOffset - view.leftPadding) - view.edgeGap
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
                        // Transitions are searched from index 1. Each index's transition goes with
                        // clips index − 1 and index, as the getOverlapTime call below pairs them.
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

                    if (!mainTrack.isDragging) {
                        // No transition was hit, so the tap goes to clip selection.
                        mainTrack.hasSelection = true
                        mainTrack.selectVideoAt(normalizedX, normalizedY)
                    } else {
                        mainTrack.hasSelection = false
                        mainTrack.selectedVertex = null

                        if (mainTrack.selectedVideoIndex >= 0 && mainTrack.selectedVideoIndex < mainTrack.videoInformations.size) {
                            mainTrack.videoInformations[mainTrack.selectedVideoIndex].thumbnailView.setSelect(false)
                            mainTrack.videoInformations[mainTrack.selectedVideoIndex].soundManager.setViewVisible(false)
                            mainTrack.trackHostListener.onClipSelectionChanged("", mainTrack.videoInformations[mainTrack.selectedVideoIndex].uuid, false, -1f)
                        }

                        if (mainTrack.selectedTransitionIndex > 0 && mainTrack.selectedTransitionIndex < mainTrack.videoInformations.size) {
                            mainTrack.transitionView.bringToFront()
                            mainTrack.transitionView.setSelectedIndex(mainTrack.selectedTransitionIndex)
                            mainTrack.setPendingTransition(mainTrack.videoInformations[mainTrack.selectedTransitionIndex].transitionsInformation)
                            mainTrack.trackHostListener.onTransitionSelected(mainTrack.selectedTransitionIndex, mainTrack.getOverlapTime(mainTrack.videoInformations[mainTrack.selectedTransitionIndex - 1], mainTrack.videoInformations[mainTrack.selectedTransitionIndex]),
                                    mainTrack.pendingTransitionInformation!!.transitionType,
                                    mainTrack.pendingTransitionInformation!!.transitionTime)
                        }
                        mainTrack.selectedVideoIndex = -1
                        mainTrack.lastSelectedVideoIndex = -1
                    }
                }
                return
            }

            // A tap outside the band cancels the main selection only when clipSelected or
            // fromIndex is set.
            if (view.clipSelected || view.fromIndex != -1) {
                view.mainTrack?.cancelSelect()
            }
            StringBuilder("mIsCancelSelectAudio: ${view.cutting} mAudioSelectPosition: ${view.secondaryPosition}").also {
                LogWriter.writeTagged("checkVideoEditPosition")
            }
            // Secondary tracks are deselected only when cutting is set and secondaryPosition is not -1.
            if (view.cutting && view.secondaryPosition != -1) {
                view.secondaryTrack?.deselectTrack()
            }
        }

        /**
         * Picks the next secondary track among those overlapping the tap, wrapping from the last
         * to the first. Example [A unselected, B selected, C unselected]: the icons of A and C are
         * raised and C is selected; had C been the selected one, A would be. A single candidate is
         * selected unless it already is. onSingleTapUp calls this only with a non-empty list.
         */
        @JvmStatic
        private fun cycleSecondarySelection(view: CustomEditScroller) {
            if (view.pendingItems.size != 1) {
                var selectedIndex = -1
                for (i in view.pendingItems.indices) {
                    if (view.pendingItems[i].changed) {
                        selectedIndex = i
                        break
                    }
                }
                if (selectedIndex >= 0) {
                    view.secondaryTrack?.let { secondaryTrack ->
                        val selectedTrack = view.pendingItems[selectedIndex].index
                        // Walks from the end, so the earliest candidates other than the selected
                        // one end up on top.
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

                if (selectedIndex < 0) {
                    // When none is selected yet, the first candidate is selected.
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
            if (!view.pendingItems[0].changed) {
                view.secondaryTrack?.selectTrack(view.pendingItems[0].index, true)
            }
        }
    }
}

// Names the scroller uses for members of the secondary track classes.
private val SecondaryTrackManager.mSecondaryTrackInformations get() = trackInformations
/**
 * These read and write the manager's own fields. mInformation on the audio and picture managers
 * throws when lastInformation is null.
 */
private var SecondaryTrackManager.mInformation
    get() = currentInformation
    set(value) { currentInformation = value }
private var SecondaryTrackManager.mCurrentSelectPosition
    get() = currentSelectPosition
    set(value) { currentSelectPosition = value }
private val SecondaryTrackManager.mAudioController get() = audioController
private val SecondaryTrackManager.mPictureController get() = pictureController
private val SecondaryTrackManager.mTextController get() = textController
private var AudioTrackManager.mInformation
    get() = lastInformation!!
    set(value) { lastInformation = value }
private var PictureTrackManager.mInformation
    get() = lastInformation!!
    set(value) { lastInformation = value }
