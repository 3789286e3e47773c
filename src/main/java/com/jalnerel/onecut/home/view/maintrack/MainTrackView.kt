/*
 * Lays out the editor's main video track: each clip's ThumbnailView is sized from its trimmed
 * duration at secondWidth pixels per second and placed right after the previous clip, minus the
 * overlap of its transition. Zoom, trim, reorder and restore end in relayout, which recomputes
 * positions, transition markers, sound lines, total width and tap shapes in that order. Transition
 * edits take effect on the next relayout, for instance through updateThumbnailLayoutWidth. Drawing
 * starts at the first clip that reaches past the scroll offset and passes from clip to clip
 * through onWidthChanged. selectVideoAt and cancelSelect share the selection fields, and host and
 * listener callbacks report selections, trims, moves and recorded edits.
 */
package com.jalnerel.onecut.home.view.maintrack

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.export.model.TimeFormatter
import com.jalnerel.onecut.home.view.information.MainTrackInformation
import com.jalnerel.onecut.home.view.information.TransitionsInformation
import com.jalnerel.onecut.home.view.listener.OnSaveOperatingDataListener
import com.jalnerel.onecut.home.view.listener.OnSelectChangeListener
import com.jalnerel.onecut.home.view.listener.OnTransitionListener
import com.jalnerel.onecut.home.view.listener.OnVideoListener
import com.jalnerel.onecut.home.view.listener.SoundAmplitudeListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.maintrack.video.ThumbnailView
import com.jalnerel.onecut.home.view.maintrack.video.TransitionView
import com.jalnerel.onecut.home.view.maintrack.video.VideoPositionManager
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView
import com.jalnerel.onecut.home.view.sound.SoundLineView

/**
 * The main track: one ThumbnailView per clip in the thumbnail layout, placed end to end at
 * secondWidth pixels per second (track x 0 is the start of the first clip's frames), the
 * transition markers over them and the reorder strip in trackContainer.
 */
class MainTrackView(
    val container: FrameLayout,
    val trackContainer: FrameLayout,
    val trackHostListener: TrackHost,
    val videoListener: OnVideoListener?,
    private val transitionListener: OnTransitionListener?,
    val soundAmplitudeListener: SoundAmplitudeListener?
) : ThumbnailView.OnWidthChangeListener, SoundLineView.OnChangeVolumeListener, VideoPositionManager.PositionListener {

    /**
     * Host callbacks for selection and trim events; cancelSelect clears a selection by passing -1,
     * zero times and an empty path.
     */
    interface TrackHost {

        fun onTransitionSelected(index: Int, maxOverlapTime: Float, transitionType: Int, transitionTime: Float)

        fun onClipSelectionChanged(path: String, uuid: String, selected: Boolean, duration: Float)

        fun onTrimStarted(index: Int, isLeftHandle: Boolean)

        fun onTrimEnded(index: Int, released: Boolean)

        fun getOtherTrackSize(): Int
    }

    /**
     * Corners of a clip's frames in thumbnail-layout coordinates; the top left and bottom right
     * corners are cut in by the transitions on each side.
     */
    class VideoPassageFourVertex {
        val topLeft = PointF()
        val topRight = PointF()
        val bottomLeft = PointF()
        val bottomRight = PointF()
    }

    /**
     * Redraws the track at the view's moveDistance as read when it runs, not when it was created,
     * so a posted instance draws the latest scroll offset.
     */
    class PositionRunnable(view: MainTrackView) : Runnable {

        private val view: MainTrackView

        init {
            this.view = view
        }

        override fun run() {
            view.setMoveDistance(view.moveDistance)
        }
    }

    val hostContext = container.context
    /**
     * Bound to the main looper, so anything posted on it runs on the thread that owns these views.
     */
    val handler = Handler(Looper.getMainLooper())
    private val screenWidth = DensityUtils.getScreenSize(hostContext).x
    /**
     * Track width at zoom 1. secondWidth is this divided by thumbnailSize, so zoom 30 gives
     * 1500/30 = 50dp per second and zoom 60 gives 25dp.
     */
    private val contentWidthDefault = DensityUtils.dpToPx(hostContext, 1500f)
    private val thumbnailHeight = DensityUtils.dpToPx(hostContext, 50)
    /**
     * Half the side of a transition marker square, which updateItemPosition centres on the middle
     * of the overlap between two clips.
     */
    private val markerHalfSize = DensityUtils.dpToPx(hostContext, 13f)
    /**
     * Each ThumbnailView is wider than its frames by sidePadding at both ends, so its frames start
     * at translationX + sidePadding in the container.
     */
    val sidePadding = DensityUtils.dpToPx(hostContext, 24f)
    /**
     * A thumbnail's layout width is duration * secondWidth + itemPadding, and every frame-width
     * calculation subtracts it again.
     */
    val itemPadding = sidePadding * 2
    val soundHeight = DensityUtils.dpToPx(hostContext, 46)
    val trackHeight = soundHeight
    val maxWidth = DensityUtils.dpToPx(hostContext, 5000f)
    // Zoom: positions (1/30 s) per 50dp thumbnail.
    var thumbnailSize = 30
    // Pixels per second.
    var secondWidth = contentWidthDefault / thumbnailSize
    /**
     * Clips in track order. Clip i's transitionsInformation is the transition on its front edge,
     * between clip i-1 and clip i; the first clip's one is not drawn and not applied to its
     * thumbnail.
     */
    val videoInformations = ArrayList<MainTrackInformation>()
    // Other name the scroller uses for the clip list.
    val mVideoEditInformations get() = videoInformations
    var mSize = 0
    lateinit var mInformation: MainTrackInformation
    var restoreIndex = -1
    var restoreInformation: MainTrackInformation? = null
    /**
     * Owns the reorder strip in trackContainer and gets this view as its PositionListener, so a
     * swap there comes back through onPositionSwap.
     */
    val thumbnailManager = VideoPositionManager(this)
    /**
     * Marker layer over the thumbnails; it reads each clip's transition rectangles, so it must be
     * refreshed after updateItemPosition moves them.
     */
    val transitionView = TransitionView(hostContext)
    // Offset of the visible area in the thumbnail layout.
    @JvmField var moveDistance = 0
    // Width of all clips' frames.
    var totalWidth = 0f
    /**
     * Width last reported by non-main content through setPositionLayoutWidth; calls from the main
     * track leave it unchanged.
     */
    private var secondaryLayoutWidth = 0
    /**
     * -1 when no clip is selected; selectVideoAt sets it and cancelSelect resets it.
     */
    var selectedVideoIndex = -1
    var lastSelectedVideoIndex = -1
    /**
     * Indexes videoInformations (the clip behind the selected transition), or -1 for none.
     */
    var selectedTransitionIndex = -1
    /**
     * When true, cancelSelect puts the deselected clip's stored volume and fades back on its sound
     * view and clears the flag.
     */
    var isTrackVolumeChanged = false
    /**
     * Same object as the selected clip's videoPassageFourVertex, so it follows the in-place
     * updates of notifyTrackChanged.
     */
    var selectedVertex: VideoPassageFourVertex? = null
    var segmentStartX = 0f
    var segmentEndX = 0f
    var isDragging = false
    var hasSelection = false
    var currentTransitionInformation: TransitionsInformation? = null
    var pendingTransitionInformation: TransitionsInformation? = null
    var pressTrackListener: TrackClickListener? = null
    private var selectListener: OnSelectChangeListener? = null
    private var operatingListener: OnSaveOperatingDataListener? = null

    init {
        thumbnailManager.container = trackContainer
        // Added before any thumbnail, so thumbnails added later stack above the markers until
        // refreshTransitions(true) brings this layer to the front.
        container.addView(transitionView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setOnSelectChangeListener(listener: OnSelectChangeListener) {
        selectListener = listener
    }

    fun setOnSaveOperatingDataListener(listener: OnSaveOperatingDataListener) {
        operatingListener = listener
    }

    fun setOnPressTrackListener(listener: TrackClickListener) {
        pressTrackListener = listener
    }

    /**
     * Passes the clip uuid and operation code to the save listener; with no listener set the edit
     * is not recorded.
     */
    fun notifyOperation(uuid: String, opType: Int) {
        operatingListener?.onSaveOperatingData(uuid, opType)
    }

    fun getSize(): Int = videoInformations.size

    /**
     * Stores the width as everyWidth, which updateItemPosition and refreshTotalWidth read, and
     * sizes the view to it at thumbnail height, reusing its layout params when present. Callers
     * pass secondWidth * currentTime + itemPadding, so a 2.5 s clip at 100 px/s with 72 px padding
     * gets 322 px.
     */
    fun layoutThumbnail(information: MainTrackInformation, width: Float) {
        information.everyWidth = width
        val params = information.thumbnailView.layoutParams ?: FrameLayout.LayoutParams(width.toInt(), thumbnailHeight)
        params.width = width.toInt()
        params.height = thumbnailHeight
        information.thumbnailView.layoutParams = params
    }

    /**
     * Places a clip right after the previous one, overlapped by its transition, and its marker on
     * the boundary.
     */
    fun updateItemPosition(index: Int, information: MainTrackInformation) {
        // Must run in index order: x comes from the previous clip's totalWidth, which this same
        // call sets for each clip it places.
        val transition = information.transitionsInformation
        // translationX equals the track x where this clip's frames start. With secondWidth 50 and
        // itemPadding 48, clip 0 of 4 s gets x 0 and totalWidth 200; clip 1 of 2 s with a 1 s (50
        // px) transition gets x 200 - 50 = 150 and totalWidth 150 + 148 - 48 = 250.
        val x = if (index > 0) videoInformations[index - 1].totalWidth - transition.transitionWidth else 0f
        information.thumbnailView.translationX = x
        information.totalWidth = x + information.everyWidth - itemPadding
        // Middle of the overlap in container x: 150 + 24 + 25 = 199 for clip 1 above (sidePadding
        // 24), halfway along the overlap from 174 to 224.
        val middle = x + sidePadding + transition.transitionWidth / 2
        transition.transitionLeft = middle - markerHalfSize
        transition.transitionRight = middle + markerHalfSize
        // The marker is centred vertically on the thumbnail row.
        transition.transitionTop = thumbnailHeight / 2f - markerHalfSize
        transition.transitionBottom = thumbnailHeight / 2f + markerHalfSize
    }

    /**
     * Requires every clip's everyWidth and transitionWidth to be current; the sum equals the last
     * clip's totalWidth from updateItemPosition.
     */
    fun refreshTotalWidth() {
        totalWidth = 0f
        for ((index, information) in videoInformations.withIndex()) {
            // Each clip's frames minus its overlap with the clip before it; the first clip's
            // transition is not subtracted. The example in updateItemPosition gives 200 + (100 -
            // 50) = 250.
            totalWidth += information.everyWidth - itemPadding - if (index > 0) information.transitionsInformation.transitionWidth else 0f
        }
        val params = container.layoutParams
        // The container also holds the side padding at both ends, which is added back here.
        params.width = (totalWidth + itemPadding).toInt()
        container.layoutParams = params
        setPositionLayoutWidth(totalWidth.toInt(), true)
        soundAmplitudeListener?.updateTotalWidth(totalWidth.toInt(), thumbnailSize, true)
    }

    /**
     * The reorder strip spans the wider of the main and the secondary content, plus both edges.
     */
    fun setPositionLayoutWidth(width: Int, fromMain: Boolean) {
        if (!fromMain) {
            secondaryLayoutWidth = width
        }
        // Returns when the strip has no layout params yet; the width is then only applied on a
        // later call.
        val params = trackContainer.layoutParams ?: return
        // The wider content plus one screen width: main 250, secondary 400 and screen 1080 give
        // 1480.
        params.width = Math.max(secondaryLayoutWidth, totalWidth.toInt()) + screenWidth
        trackContainer.layoutParams = params
    }

    /**
     * Tells each thumbnail about the transition on its front (none for the first clip: type -1,
     * width 0) and on its back (the next clip's transition, none for the last clip), then hands
     * the list to the marker layer.
     */
    fun refreshTransitions(bringToFront: Boolean) {
        for ((index, information) in videoInformations.withIndex()) {
            val front = information.transitionsInformation
            val behind = videoInformations.getOrNull(index + 1)?.transitionsInformation
            information.thumbnailView.applyFrontTransition(if (index > 0) front.transitionType else -1, if (index > 0) front.transitionWidth else 0f)
            information.thumbnailView.applyBehindTransition(behind?.transitionType ?: -1, behind?.transitionWidth ?: 0f)
        }
        // With bringToFront the marker layer is raised above thumbnails added after it.
        transitionView.setTransitions(videoInformations, bringToFront)
    }

    fun refreshSoundLines() {
        for (information in videoInformations) {
            // Each sound view follows its thumbnail's x and width, so this must run after
            // updateItemPosition and layoutThumbnail.
            information.soundManager.rootView.translationX = information.thumbnailView.translationX
            information.soundManager.setViewSize(information.everyWidth.toInt(), soundHeight)
        }
    }

    /**
     * Indexes from the given one on have shifted, so a selection there is dropped.
     */
    fun updateSelected(index: Int) {
        // An equal index counts: a change at index 2 clears a selection at 2 or 5 but keeps one at
        // 1.
        if (selectedVideoIndex >= index) {
            cancelSelect()
        }
    }

    /**
     * Recomputes the hit areas of the clips.
     */
    fun notifyTrackChanged() {
        // Builds each clip's tap shape in container x. The front edge slants from left at the
        // bottom to left + front at the top, and the back edge from right at the top to right -
        // behind at the bottom. Two neighbours' slanted edges form the same diagonal across their
        // overlap, so the upper left half goes to the earlier clip and the lower right half to the
        // later one.
        for ((index, information) in videoInformations.withIndex()) {
            val vertex = information.videoPassageFourVertex
            val left = information.thumbnailView.translationX + sidePadding
            val right = information.totalWidth + sidePadding
            val front = if (index > 0) information.transitionsInformation.transitionWidth else 0f
            val behind = videoInformations.getOrNull(index + 1)?.transitionsInformation?.transitionWidth ?: 0f
            vertex.topLeft.set(left + front, 0f)
            vertex.bottomLeft.set(left, thumbnailHeight.toFloat())
            vertex.topRight.set(right, 0f)
            vertex.bottomRight.set(right - behind, thumbnailHeight.toFloat())
        }
    }

    /**
     * Tests a point against the four-sided shape by interpolating both side edges at height y.
     * With topLeft.x 124, bottomLeft.x 74 and height 50, the left edge at y 25 lies at 99; points
     * on the edges count as inside.
     */
    fun isPointInside(vertex: VideoPassageFourVertex, x: Float, y: Float): Boolean {
        if (y < vertex.topLeft.y || y > vertex.bottomLeft.y) {
            return false
        }
        val ratio = (y - vertex.topLeft.y) / (vertex.bottomLeft.y - vertex.topLeft.y)
        val left = vertex.topLeft.x + (vertex.bottomLeft.x - vertex.topLeft.x) * ratio
        val right = vertex.topRight.x + (vertex.bottomRight.x - vertex.topRight.x) * ratio
        return x in left..right
    }

    /**
     * Draws the visible part of the track: the first clip reaching into it starts, and each clip
     * hands the rest of the screen width on to the next one (onWidthChanged).
     */
    fun setMoveDistance(distance: Int) {
        // Takes a layout offset; subtracting sidePadding turns it into track x, the scale of
        // totalWidth and translationX.
        moveDistance = distance
        val visibleStart = distance - sidePadding
        for ((index, information) in videoInformations.withIndex()) {
            // Finds the first clip whose frames end past the visible start. Offset 224 with
            // sidePadding 24 gives 200: clip 0 ending at 200 is skipped, and clip 1 (x 150, end
            // 250) starts drawing 50 px in, given the full screen width.
            if (information.totalWidth > visibleStart) {
                val start = information.thumbnailView.translationX
                information.thumbnailView.setOpenDraw(true)
                information.thumbnailView.startDraw(Math.max(visibleStart - start, 0f), screenWidth.toFloat(), index, 0f)
                // Only the first visible clip is started here; later ones are reached through
                // onWidthChanged. With no clip past the offset, nothing is drawn.
                return
            }
        }
    }

    /**
     * Gets the width filled so far and the index of the clip that reported it. The next clip draws
     * from its start for the rest of the screen, so 700 px filled on a 1080 px screen leaves 380.
     * The chain stops at the last clip or once the screen is filled.
     */
    override fun onWidthChanged(width: Float, position: Int) {
        val next = videoInformations.getOrNull(position + 1) ?: return
        if (width < screenWidth) {
            next.thumbnailView.setOpenDraw(true)
            next.thumbnailView.startDraw(0f, screenWidth - width, position + 1, width)
        }
    }

    /**
     * Recomputes every pixel size from the stored times at the new zoom, so zoom 60 halves every
     * width of zoom 30, and a 1 s transition goes from 50dp to 25dp.
     */
    fun setZoomAndOffset(zoom: Int, offset: Int, animated: Boolean) {
        thumbnailSize = zoom
        secondWidth = contentWidthDefault / zoom
        for (information in videoInformations) {
            information.thumbnailView.setZoomProportion(zoom)
            information.frontOffsetWidth = information.thumbnailView.getFrontOffset()
            information.behindOffsetWidth = information.thumbnailView.getBehindOffset()
            // Transition widths are derived from transitionTime, so they rescale together with the
            // clips.
            information.transitionsInformation.transitionWidth = information.transitionsInformation.transitionTime * secondWidth
            information.defaultEveryWidth = secondWidth * information.defaultTime + itemPadding
            layoutThumbnail(information, secondWidth * information.currentTime + itemPadding)
            information.soundManager.setAmplitudeWidth((information.intactTime * secondWidth).toInt())
            information.soundManager.setZoom(zoom)
        }
        // Lays out without drawing; drawing happens on the line below or when the scroller reports
        // the position.
        relayout(false)
        // A changed scroll position comes back through the scroller, which draws then.
        if (animated) setMoveDistance(offset) else moveDistance = offset
    }

    /**
     * Order matters: positions come first, since markers, sound lines, total width and tap shapes
     * all read translationX and totalWidth. Drawing comes last, at the unchanged moveDistance.
     */
    private fun relayout(draw: Boolean = true) {
        for ((index, information) in videoInformations.withIndex()) {
            updateItemPosition(index, information)
        }
        refreshTransitions(false)
        refreshSoundLines()
        refreshTotalWidth()
        notifyTrackChanged()
        if (draw) setMoveDistance(moveDistance)
    }

    /**
     * x and y are in container coordinates, the space of the tap shapes. Tapping the selected clip
     * keeps it. Tapping another one clears the old selection, including a selected transition,
     * before selecting. Tapping outside every clip clears everything.
     */
    fun selectVideoAt(x: Float, y: Float) {
        for ((index, information) in videoInformations.withIndex()) {
            if (isPointInside(information.videoPassageFourVertex, x, y)) {
                // On the shared diagonal of an overlap the earlier clip wins, since clips are
                // tested in order.
                if (index != selectedVideoIndex) {
                    cancelSelect()
                    hasSelection = true
                    selectedVideoIndex = index
                    lastSelectedVideoIndex = index
                    selectedVertex = information.videoPassageFourVertex
                    information.thumbnailView.setSelect(true)
                    information.soundManager.setViewVisible(true)
                    trackHostListener.onClipSelectionChanged(information.path, information.uuid, true, information.currentTime)
                }
                return
            }
        }
        cancelSelect()
    }

    fun cancelSelect() {
        // With no clip selected, getOrNull(-1) yields null and only the fields below are reset.
        videoInformations.getOrNull(selectedVideoIndex)?.let {
            it.thumbnailView.setSelect(false)
            it.soundManager.setViewVisible(false)
            // Previewed but unsaved volume and fades fall back to the stored ones.
            if (isTrackVolumeChanged) {
                isTrackVolumeChanged = false
                it.soundManager.setVolume(it.volume)
                it.soundManager.setLineAmplitudeLeft(it.fadeInType, it.fadeInTime)
                it.soundManager.setLineAmplitudeRight(it.fadeOutType, it.fadeOutTime)
            }
            trackHostListener.onClipSelectionChanged("", it.uuid, false, -1f)
        }
        selectedVideoIndex = -1
        lastSelectedVideoIndex = -1
        selectedVertex = null
        hasSelection = false
        if (selectedTransitionIndex != -1) {
            selectedTransitionIndex = -1
            // TransitionView shifts this by one, so 0 leaves no marker highlighted.
            transitionView.setSelectedIndex(0)
            trackHostListener.onTransitionSelected(-1, 0f, -1, 0f)
        }
    }

    fun resetState() {
        cancelSelect()
        isDragging = false
    }

    fun setPendingTransition(information: TransitionsInformation) {
        pendingTransitionInformation = information
    }

    /**
     * A transition may take at most half of the shorter clip.
     */
    fun getOverlapTime(previous: MainTrackInformation, current: MainTrackInformation): Float =
        Math.min(previous.currentTime, current.currentTime) / 2

    /**
     * Does not re-lay out; the changed width shows after the next relayout. The listener gets the
     * uuid of the clip behind the transition.
     */
    fun setTransitionType(type: Int, index: Int) {
        val information = videoInformations[index]
        information.transitionsInformation.transitionType = type
        // "None" (-1) has no time and no width, so the clips no longer overlap.
        if (type == -1) information.transitionsInformation.apply { transitionTime = 0f; transitionWidth = 0f }
        transitionListener?.onTransitionChanged(information.uuid, type, information.transitionsInformation.transitionTime)
    }

    fun setTransitionTime(time: Float, index: Int) {
        val information = videoInformations[index]
        information.transitionsInformation.transitionTime = time
        // Width follows the current zoom: 0.5 s at 100 px/s is 50 px.
        information.transitionsInformation.transitionWidth = time * secondWidth
        transitionListener?.onTransitionChanged(information.uuid, information.transitionsInformation.transitionType, time)
    }

    fun updateThumbnailLayoutWidth(save: Boolean) {
        relayout()
        // Records only when save is true and a transition is selected; the uuid is that of the
        // clip behind the transition.
        videoInformations.getOrNull(selectedTransitionIndex)?.let {
            if (save) notifyOperation(it.uuid, 23)
        }
    }

    /**
     * Trims a clip while its handle is dragged: offset pixels off its front or its back.
     */
    fun resizeVideo(index: Int, offset: Int, isFront: Boolean, touchX: Int) {
        // An index outside the list is ignored.
        val information = videoInformations.getOrNull(index) ?: return
        val view = information.thumbnailView
        if (isFront) view.applyFrontOffset(offset.toFloat()) else view.applyBehindOffset(offset.toFloat())
        // Offsets are read back from the view, so currentTime follows what the view applied. At 50
        // px/s, a 4 s clip trimmed 50 px at the front and 25 px at the back lasts 4 - 75/50 = 2.5
        // s.
        information.frontOffsetWidth = view.getFrontOffset()
        information.behindOffsetWidth = view.getBehindOffset()
        information.currentTime = information.defaultTime - (information.frontOffsetWidth + information.behindOffsetWidth) / secondWidth
        layoutThumbnail(information, secondWidth * information.currentTime + itemPadding)
        information.soundManager.showTime(information.currentTime)
        // relayout shifts every later clip and redraws.
        relayout()
    }

    /**
     * Ends a trim: the clip's new start and duration go to the engine and the edit is recorded.
     */
    fun commitChange(index: Int) {
        val information = videoInformations.getOrNull(index) ?: return
        // The start in seconds is the front trim divided by secondWidth (50 px at 50 px/s is 1 s),
        // and the duration is currentTime.
        videoListener?.notifyVideoTrimmed(information.frontOffsetWidth / secondWidth, information.currentTime, information.uuid, false)
        notifyOperation(information.uuid, 19)
    }

    /**
     * Track x of a clip's front (or back) edge, which is the scroll x that puts it under the
     * playhead.
     */
    fun computeScrollPosition(index: Int, front: Boolean): Int {
        // Returns 0 for an index outside the list.
        val information = videoInformations.getOrNull(index) ?: return 0
        return (if (front) information.thumbnailView.translationX else information.totalWidth).toInt()
    }

    fun setVideoPassageVertex(index: Int, x: Float, y: Float) {
        // Forwards the drag to the reorder strip; swaps come back through onPositionSwap.
        thumbnailManager.dragVideo(index, x, y)
    }

    override fun onPositionSwap(fromPosition: Int, toPosition: Int) {
        // Moving from 0 to 2 turns A, B, C into B, C, A. Each clip keeps its own
        // transitionsInformation, so a transition travels with the clip behind it.
        videoInformations.add(toPosition, videoInformations.removeAt(fromPosition))
        relayout()
        // Engine and save listener are told after the layout; the recorded uuid is that of the
        // moved clip at its new index.
        videoListener?.notifyVideoMoved(fromPosition, toPosition)
        notifyOperation(videoInformations[toPosition].uuid, 16)
    }

    override fun onVolumeChangeFinished(volume: Float) {
        // Applies only to the selected clip; with none selected the value is dropped. Storing it
        // makes it the value cancelSelect falls back to.
        val information = videoInformations.getOrNull(selectedVideoIndex) ?: return
        information.volume = volume
        selectListener?.onVolumeChanged(information.uuid, information.trackType, volume)
    }

    /**
     * Integer division drops the milliseconds, so 1999 ms formats as 1 s.
     */
    fun getFormatCurrentPlayTime(timeMs: Long): String = TimeFormatter.format(timeMs / 1000)

    /**
     * Milliseconds at the given track x.
     */
    fun getCurrentTime(x: Int): Int = (x / secondWidth * 1000).toInt()

    /**
     * Copies the saved state of the clip at index onto the track.
     */
    fun syncInformation(index: Int, last: Int, saved: ArrayList<MainTrackInformation>) {
        // Does nothing unless index <= last and index exists in both lists.
        if (index > last || index !in saved.indices || index !in videoInformations.indices) {
            return
        }
        val information = videoInformations[index]
        val source = saved[index]
        information.currentTime = source.currentTime
        information.volume = source.volume
        information.fadeInType = source.fadeInType
        information.fadeInTime = source.fadeInTime
        information.fadeOutType = source.fadeOutType
        information.fadeOutTime = source.fadeOutTime
        // The saved transition object is taken over, not copied, so later edits on the track also
        // change it in the saved list.
        information.transitionsInformation = source.transitionsInformation
        information.frontOffsetWidth = source.frontOffsetWidth
        information.behindOffsetWidth = source.behindOffsetWidth
        information.thumbnailView.applyFrontOffset(source.frontOffsetWidth, false)
        information.thumbnailView.applyBehindOffset(source.behindOffsetWidth, false)
        information.soundManager.setVolume(information.volume)
        information.soundManager.setLineAmplitudeLeft(information.fadeInType, information.fadeInTime)
        information.soundManager.setLineAmplitudeRight(information.fadeOutType, information.fadeOutTime)
        information.soundManager.showTime(information.currentTime)
        // Sizes the thumbnail only; callers position it with relayout.
        layoutThumbnail(information, secondWidth * information.currentTime + itemPadding)
    }

    private fun restoreClipState(uuid: String, saved: ArrayList<MainTrackInformation>) {
        val index = videoInformations.indexOfFirst { it.uuid == uuid }
        // Restores only when the clip sits at the same index in the saved list; if the order
        // changed since that state was saved, nothing happens.
        if (index >= 0 && saved.getOrNull(index)?.uuid == uuid) {
            syncInformation(index, index, saved)
            relayout()
        }
    }

    /**
     * Each of these six restores the clip's whole saved state, not only the property in its name.
     */
    fun restoreDuration(uuid: String, saved: ArrayList<MainTrackInformation>) = restoreClipState(uuid, saved)

    fun restoreTransition(uuid: String, saved: ArrayList<MainTrackInformation>) = restoreClipState(uuid, saved)

    fun restoreClip(uuid: String, saved: ArrayList<MainTrackInformation>) = restoreClipState(uuid, saved)

    fun restoreVolume(uuid: String, saved: ArrayList<MainTrackInformation>) = restoreClipState(uuid, saved)

    fun restoreFadeIn(uuid: String, saved: ArrayList<MainTrackInformation>) = restoreClipState(uuid, saved)

    fun restoreFadeOut(uuid: String, saved: ArrayList<MainTrackInformation>) = restoreClipState(uuid, saved)

    fun restoreSort(saved: ArrayList<MainTrackInformation>) {
        val order = saved.map { it.uuid }
        // sortBy keeps the relative order of equal keys; a clip missing from saved gets index -1
        // and moves to the front.
        videoInformations.sortBy { order.indexOf(it.uuid) }
        // The strip entries carry the clip uuid as their path.
        thumbnailManager.positionInfos.sortBy { order.indexOf(it.path) }
        relayout()
    }

    /**
     * Rebuilds the whole track from a saved state (undo of several clips, project load).
     */
    fun restoreAll(saved: ArrayList<MainTrackInformation>) {
        // Clears the selection first, so host callbacks still see the old clips.
        resetState()
        for (information in videoInformations) {
            container.removeView(information.thumbnailView)
            container.removeView(information.soundManager.rootView)
        }
        // Old thumbnails and sound views leave the container, and the strip is emptied, before the
        // saved clips are rebuilt in order.
        videoInformations.clear()
        trackContainer.removeAllViews()
        thumbnailManager.positionInfos.clear()
        for (information in saved) {
            // The saved objects themselves become the track's clips, each with a new thumbnail and
            // sound view.
            val view = ThumbnailView(hostContext, thumbnailSize, information.path, information.startPosition, information.stopPosition, this)
            information.thumbnailView = view
            layoutThumbnail(information, secondWidth * information.currentTime + itemPadding)
            container.addView(view)
            view.setDefaultFrontOffset(information.frontDefaultOffsetWidth)
            view.setDefaultBehindOffset(information.behindDefaultOffsetWidth)
            view.applyFrontOffset(information.frontOffsetWidth, false)
            view.applyBehindOffset(information.behindOffsetWidth, false)
            information.soundManager = SoundAmplitudeView(hostContext, container, 0)
            information.soundManager.setOnChangeVolumeListener(this)
            information.soundManager.setAmplitudeWidth((information.intactTime * secondWidth).toInt())
            information.soundManager.showTime(information.currentTime)
            information.transitionsInformation.transitionWidth = information.transitionsInformation.transitionTime * secondWidth
            // Inserted at the end, matching the place the clip takes in videoInformations; the
            // uuid serves as the strip entry's path.
            thumbnailManager.addVideo(videoInformations.size, information.uuid, view.getStartPosition() + 1, information.path)
            videoInformations.add(information)
            // Both lists hold the same object at this index, so this mainly pushes its stored
            // volume, fades, offsets and time onto the new views.
            syncInformation(videoInformations.size - 1, videoInformations.size - 1, saved)
        }
        // One layout pass after all clips are added.
        relayout()
    }
}
