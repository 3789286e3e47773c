/*
 * Shows picture overlays above a preview and lets the user move, scale and rotate them by touch.
 * Each picture track gets a View drawing its bitmap in pictureLayer and a SelectView frame in
 * frameLayer, and both are kept in bitmapViews under the track's uuid. Bitmaps load in doAsync
 * blocks, and views are created inside uiThread blocks. While editing, touches on frameLayer feed
 * the rotate, scale and move detectors; their callbacks move both views, set changed, and write
 * the final geometry into selectedTrack when the gesture ends. commitChanges then passes that
 * track to editorEngine and previewCallback. checkPictureShow decides whether the selected track's
 * views are visible at the current time.
 */
package com.jalnerel.onecut.home.picture

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.editor.TrackEditor
import com.jalnerel.onecut.editor.command.EditCommand
import com.jalnerel.onecut.home.utils.BitmapCacheUtils
import com.jalnerel.onecut.home.utils.BitmapUtils
import com.jalnerel.onecut.home.view.HomeViewController
import com.jalnerel.onecut.home.view.gesture.MoveGestureDetector
import com.jalnerel.onecut.home.view.gesture.RotateGestureDetector
import com.jalnerel.onecut.home.view.previewtext.SelectView
import com.jalnerel.onecut.home.view.track.PictureTrackStrip
import com.jalnerel.onecut.nativelib.media.MediaController.PictureTrack
import com.picas.onecut.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Implements the gesture, touch and frame-selection listener interfaces in one object, so the
 * detectors built in init call straight back into the geometry helpers below.
 */
@Suppress("ReturnCount", "CyclomaticComplexity", "NestedBlockDepth", "NestingDepth")
@SuppressLint("ClickableViewAccessibility")
class PictureEditor(pictureLayer: FrameLayout, frameLayer: FrameLayout, thumbnailStrip: PictureTrackStrip) :
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener,
        TrackEditor.PictureTrackListener, MoveGestureDetector.MoveGestureListener,
        RotateGestureDetector.RotateGestureListener, SelectView.SelectViewListener {

    /**
     * The gesture fields below hold working state shared by the begin, step and end callbacks of
     * one gesture; they are overwritten by the next gesture.
     */
    private val rotateDetector: RotateGestureDetector
    private val scaleDetector: ScaleGestureDetector
    private var scaledHeight: Float = 0.0f
    private var scaledWidth: Float = 0.0f
    /**
     * Holds width divided by height at the start of a pinch; onScale does nothing while it is not
     * positive, which is the case until the first onScaleBegin succeeds.
     */
    private var startScale = -1.0f
    private var startTranslationX: Float = 0.0f
    private var startTranslationY: Float = 0.0f
    private var pictureX: Float = 0.0f
    private var pictureY: Float = 0.0f
    private var rotation: Float = 0.0f
    private var viewHeight: Float = 0.0f
    private var viewWidth: Float = 0.0f
    /**
     * Set by the SelectView touch callback and cleared on pointer up or cancel; only while it is
     * true do touches reach the move detector.
     */
    private var validGesture: Boolean = false

    private val thumbnailStrip: PictureTrackStrip

    private val oneCut: OneCut = OneCut.Companion.getInstance()

    /**
     * The smallest width, in pixels, a pinch can shrink a picture to.
     */
    private val minWidth: Int = DensityUtils.dpToPx(this.oneCut, 16)

    /**
     * The frame is this many pixels larger than the picture on every side; resizeFrame and
     * applyOffset both use it so the frame stays centred on the picture.
     */
    private val handleMargin: Float = DensityUtils.dpToPxF(this.oneCut, 5.0f)

    /**
     * Last time passed to checkPictureShow; a new track starts here and ends 3000 ms later.
     */
    @JvmField
    var currentTime: Long = 0L

    /**
     * True while a picture is selected for editing; onTouch consumes frame-layer touches only
     * while it is set, and clearSelection resets the selection only when it is set.
     */
    @JvmField
    var editing: Boolean = false

    /**
     * Set by any scale, rotate or move step; the gesture end callbacks write to the track only
     * when it is set, and commitChanges clears it.
     */
    @JvmField
    var changed: Boolean = false

    @JvmField
    val pictureLayer: FrameLayout = pictureLayer

    @JvmField
    val frameLayer: FrameLayout = frameLayer

    @JvmField
    var selectedPictureView: View? = null

    @JvmField
    var selectedFrameView: SelectView? = null

    @JvmField
    var selectedTrack: PictureTrack? = null

    @JvmField
    var previewCallback: HomeViewController? = null

    @JvmField
    var editorEngine: TrackEditor? = null

    @JvmField
    var pendingTrack: PictureTrack? = null

    @JvmField
    var pictureTracks: ArrayList<PictureTrack> = ArrayList()

    @JvmField
    var previewTrack: PictureTrack? = null

    @JvmField
    val screenWidth: Int = DensityUtils.getScreenSize(this.oneCut).x

    @JvmField
    val defaultHeight: Int = DensityUtils.dpToPx(this.oneCut, 342)

    /**
     * Pictures are loaded and laid out within displayWidth by displayHeight pixels. For a 1080 px
     * wide screen the height is 1080 / 1.7777778 = 607 after truncation.
     */
    @JvmField
    var displayWidth: Int = this.screenWidth

    @JvmField
    var displayHeight: Int = (this.displayWidth / 1.7777778f).toInt()

    @JvmField
    var offsetX: Int = 0

    /**
     * Centres the display area vertically inside defaultHeight; with defaultHeight 1026 px at a
     * density of 3 and displayHeight 607, the offset is (1026 - 607) / 2 = 209.
     */
    @JvmField
    var offsetY: Int = (this.defaultHeight - this.displayHeight) / 2

    /**
     * Upper clamp for the pinch width, twice the display width, for example 2160 px on a 1080 px
     * screen.
     */
    private val maxWidth: Int = this.displayWidth * 2

    private val moveDetector: MoveGestureDetector

    /**
     * Maps each track uuid to its picture view and frame; entries are added only when a bitmap was
     * obtained, so a track can exist in pictureTracks without an entry here.
     */
    @JvmField
    val bitmapViews: HashMap<String, PictureViewPair> = HashMap()

    /**
     * commitChanges only acts while this is non-empty; clearSelection and loadPictureTracks reset
     * it.
     */
    @JvmField
    var selectedUuid: String = ""

    private val frameColor: Int

    /**
     * Scratch reference reused by resizePictureView.
     */
    private var layoutParams: ViewGroup.LayoutParams? = null

    /**
     * Scratch references used only by syncSelectedTrack.
     */
    private var pictureView: View? = null

    private var frameView: SelectView? = null

    @JvmField
    var exporting: Boolean = false

    /**
     * The detectors report back to this object, and the touch listener on frameLayer is what
     * routes touches into them.
     */
    init {
        val context = this.oneCut
        this.rotateDetector = RotateGestureDetector(context, this)
        this.scaleDetector = ScaleGestureDetector(context, this)
        this.moveDetector = MoveGestureDetector(context, this)
        this.frameColor = ContextCompat.getColor(this.oneCut, R.color.color_eb4554)
        frameLayer.setOnTouchListener(this)
        this.thumbnailStrip = thumbnailStrip
    }

    /**
     * Commits any pending edit before removing every view and track. Does nothing when
     * pictureTracks is empty, so bitmapViews and the layers are kept in that case.
     */
    fun clearAll() {
        if (this.pictureTracks.isNotEmpty()) {
            commitChanges()
            this.pictureLayer.removeAllViews()
            this.frameLayer.removeAllViews()
            this.pictureTracks.clear()
            this.bitmapViews.clear()
        }
    }

    fun commitChanges() {
        // Hands the edited track to the engine and reports it, only when something changed and a
        // track is selected. The flag is reset first, so one edit is reported once.
        if (this.changed && this.selectedUuid.length > 0) {
            this.changed = false
            editorEngine?.updatePictureTrack(this.selectedTrack)
            this.previewCallback?.buildAndSendOperation(this.selectedUuid, 50)
        }
    }

    /**
     * Ends editing. It re-enables the selected uuid's image track in the engine, drops any
     * uncommitted change and hides and releases the selected views. It does nothing when editing
     * is already false.
     */
    fun clearSelection() {
        if (this.editing) {
            editorEngine?.setImageTrackEnabled(this.selectedUuid, true)
            this.editing = false
            this.changed = false
            this.selectedTrack = null
            this.selectedFrameView?.visibility = View.GONE
            this.selectedPictureView?.visibility = View.GONE
            this.selectedUuid = ""
            this.selectedPictureView = null
            this.selectedFrameView = null
        }
    }

    /**
     * Replaces the picture view's background with a newly delivered bitmap; an unknown uuid or a
     * null bitmap leaves everything as it was.
     */
    override fun onPictureReady(uuid: String, bitmap: Bitmap?) {
        if (bitmap != null) {
            bitmap.width
            bitmap.height
            LogWriter.writeTagged("onCurrentPicture")
            val pair = this.bitmapViews[uuid]
            pair?.pictureView?.background = BitmapDrawable(this.oneCut.resources, bitmap)
        }
    }

    /**
     * Only the selected track is checked; with no selection the method just records the time. The
     * views are shown while the time lies within the track's range and hidden otherwise. Example:
     * with timeStart 1000 and timeEnd 4000, time 3999 shows the picture and time 4000 hides it,
     * because the end test is strict.
     */
    fun checkPictureShow(time: Long) {
        this.currentTime = time
        val track = this.selectedTrack
        if (track == null) return

        val currentTime = this.currentTime
        track.uuid
        currentTime
        track.timeStart
        track.timeEnd
        LogWriter.writeTagged("checkPictureShow")

        // The start time is matched with a tolerance of 2 ms
        if (track.timeStart <= currentTime + 2L || track.timeStart <= (currentTime - 2L)) {
            val endTime = track.timeEnd
            if (endTime > currentTime) {
                LogWriter.writeTagged("checkPictureShow")
                val pair = this.bitmapViews[track.uuid]
                if (pair != null) {
                    // The background is fetched from the media controller only when the view was
                    // hidden, so a newly shown picture gets the current frame without a fetch on
                    // every call while it stays visible.
                    if (pair.pictureView.visibility != 0) {
                        val controller = this.editorEngine?.mediaController
                        val frame: Bitmap? = controller?.getCurrentImageFrame(track.uuid)
                        if (frame != null) {
                            pair.pictureView.background =
                                    BitmapDrawable(this.oneCut.resources, frame)
                        }
                    }
                    pair.pictureView.visibility = 0
                    pair.frameView.visibility = 0
                }
                return
            }
        }

        // Reached when the time is outside the range or the end has passed.
        LogWriter.writeTagged("checkPictureShow")
        val pair = this.bitmapViews[track.uuid]
        if (pair == null) return
        pair.pictureView.visibility = 8
        pair.frameView.visibility = 8
    }

    /**
     * Sets the filter on the first track with this uuid, forwards it to the engine and reports it;
     * an unknown uuid changes nothing.
     */
    fun applyFilter(uuid: String, filter: String, callType: Int) {
        for (t in this.pictureTracks) {
            if (uuid == t.uuid) {
                t.pictureFilter = filter
                editorEngine?.setImageFilter(uuid, filter)
                previewCallback?.buildAndSendOperation(uuid, 70, callType)
                return
            }
        }
    }

    /**
     * Each path is loaded in the background at display size. For each success a new 3000 ms track
     * starting at currentTime is created, given views, added to the engine and sent to the preview
     * with the full track list. Each failure shows its own toast, so several bad paths give
     * several toasts.
     */
    fun addPictures(paths: ArrayList<String>, activity: Activity) {
        // Load a scaled copy from the file instead of the cached bitmap
        val loadFromFile = true
        doAsync {
            for (path in paths) {
                val bitmap: Bitmap? =
                        if (loadFromFile) {
                            BitmapUtils.loadScaledBitmap(
                                    path,
                                    this@PictureEditor.displayWidth,
                                    this@PictureEditor.displayHeight
                            )
                        } else {
                            BitmapCacheUtils.getCachedBitmap(path)
                        }
                // Track creation and view changes run on the UI thread, one posted block per path.
                uiThread {
                    if (bitmap != null) {
                        if (loadFromFile) {
                            BitmapCacheUtils.putCachedBitmap(path, bitmap)
                        }
                        val pictureTrack = PictureTrack()
                        this@PictureEditor.pictureTracks.add(pictureTrack)
                        pictureTrack.url = path
                        // The uuid is a random UUID with its dashes removed, which is the key used
                        // in bitmapViews and passed to the engine.
                        pictureTrack.uuid = java.util.UUID.randomUUID().toString().replace("-", "")
                        pictureTrack.timeEnd = this@PictureEditor.currentTime + 3000L
                        pictureTrack.timeStart = this@PictureEditor.currentTime
                        // With the flag true, addPictureTrack centres the picture at the bitmap's
                        // own pixel size.
                        this@PictureEditor.addPictureTrack(pictureTrack, pictureTrack.uuid, bitmap, loadFromFile)
                        this@PictureEditor.editorEngine?.addPictureTrack(pictureTrack, true)
                        this@PictureEditor.previewCallback?.updateMediaTracks(
                                null,
                                null,
                                emptyList(),
                                this@PictureEditor.pictureTracks,
                                emptyList(),
                                3,
                                true
                        )
                    } else {
                        Toast.makeText(
                                        activity,
                                        activity.getString(R.string.add_picture_fail_tip),
                                        Toast.LENGTH_SHORT
                                )
                                .show()
                    }
                }
            }
        }
    }

    /**
     * Builds views for a track that already exists, using the cached bitmap and loading from the
     * file on the calling thread only on a cache miss. If no bitmap is obtained, nothing is
     * registered. The views copy the track's stored size, position and rotation, and both are left
     * hidden until checkPictureShow reveals them.
     */
    fun addPictureView(track: PictureTrack?, uuid: String, path: String) {
        var bitmap = BitmapCacheUtils.getCachedBitmap(path)
        if (bitmap == null) {
            bitmap = BitmapUtils.loadScaledBitmap(path, this.displayWidth, this.displayHeight)
        }
        if (bitmap == null) return
        val pictureView = View(this.oneCut)
        this.pictureLayer.addView(pictureView)
        pictureView.background = BitmapDrawable(this.oneCut.resources, bitmap)
        val selectView = SelectView(this.oneCut)
        selectView.setOnSelectViewListener(this)
        selectView.setFrameColor(this.frameColor)
        this.frameLayer.addView(selectView)
        this.bitmapViews[uuid] = PictureViewPair(pictureView, selectView)
        if (track != null) {
            resizePictureView(
                    track,
                    pictureView,
                    track.pictureWidth,
                    track.pictureHeight
            )
            moveTrackView(track, pictureView, track.pictureX, track.pictureY)
            resizeFrame(selectView, track.pictureWidth, track.pictureHeight)
            applyOffset(selectView, track.pictureX, track.pictureY)
            pictureView.rotation = track.pictureRotateAngle
            selectView.rotation = track.pictureRotateAngle
        }
        pictureView.visibility = View.GONE
        selectView.visibility = View.GONE
    }

    /**
     * Applies the geometry of the track matching uuid in the given list to that uuid's registered
     * views. It then replaces the local track list with the given one and pushes the track to the
     * engine. If the uuid is missing from the list or has no views, nothing changes, including
     * pictureTracks.
     */
    fun syncSelectedTrack(uuid: String, pictureTracks: List<PictureTrack>) {
        for (track in pictureTracks) {
            if (uuid == track.uuid) {
                val pair = this.bitmapViews[uuid]
                this.pictureView = pair?.pictureView
                this.frameView = this.bitmapViews[uuid]?.frameView
                if (this.pictureView != null && this.frameView != null) {
                    track.pictureWidth
                    track.pictureHeight
                    track.pictureX
                    track.pictureY
                    track.pictureRotateAngle
                    LogWriter.writeTagged("picture")
                    resizePictureView(
                            track,
                            this.pictureView!!,
                            track.pictureWidth,
                            track.pictureHeight
                    )
                    moveTrackView(
                            track,
                            this.pictureView!!,
                            track.pictureX,
                            track.pictureY
                    )
                    resizeFrame(
                            this.frameView!!,
                            track.pictureWidth,
                            track.pictureHeight
                    )
                    applyOffset(
                            this.frameView!!,
                            track.pictureX,
                            track.pictureY
                    )
                    this.frameView!!.rotation = track.pictureRotateAngle
                    this.pictureView!!.rotation = track.pictureRotateAngle
                    this.pictureTracks.clear()
                    this.pictureTracks.addAll(pictureTracks)
                    editorEngine?.updatePictureTrack(track)
                    return
                }
            }
        }
    }

    /**
     * Called by a SelectView when it is touched, which arms the move detector for the rest of the
     * touch.
     */
    override fun onTouched() {
        this.validGesture = true
    }

    /**
     * Creates one track from a path and reports it through callback, passing null when no bitmap
     * was obtained. With the flag false the bitmap comes only from the cache, so an uncached path
     * ends with null. Unlike addPictures it sends no preview update and shows no toast; the copy
     * and cut callbacks below handle the result.
     */
    fun loadPicture(path: String, callback: TrackCallback) {
        // Load a scaled copy from the file instead of the cached bitmap
        val loadFromFile = false
        doAsync {
            val bitmap: Bitmap? =
                    if (loadFromFile) {
                        BitmapUtils.loadScaledBitmap(
                                path,
                                this@PictureEditor.displayWidth,
                                this@PictureEditor.displayHeight
                        )
                    } else {
                        BitmapCacheUtils.getCachedBitmap(path)
                    }
            uiThread {
                if (bitmap != null) {
                    if (loadFromFile) {
                        BitmapCacheUtils.putCachedBitmap(path, bitmap)
                    }
                    val pictureTrack = PictureTrack()
                    this@PictureEditor.pictureTracks.add(pictureTrack)
                    pictureTrack.url = path
                    pictureTrack.uuid = java.util.UUID.randomUUID().toString().replace("-", "")
                    pictureTrack.timeEnd = this@PictureEditor.currentTime + 3000L
                    pictureTrack.timeStart = this@PictureEditor.currentTime
                    // With the flag false, a current selection makes the new track copy the
                    // selected track's geometry, rotation and filter.
                    this@PictureEditor.addPictureTrack(pictureTrack, pictureTrack.uuid, bitmap, loadFromFile)
                    this@PictureEditor.editorEngine?.addPictureTrack(pictureTrack, true)
                    callback.onTrackReady(pictureTrack)
                } else {
                    callback.onTrackReady(null)
                }
            }
        }
    }

    /**
     * Creates and registers the view pair for a new track and fills in its geometry. With
     * fromPanel true or no selection, the picture keeps the bitmap's pixel size and is centred;
     * for a 1080x607 area and a 540x300 bitmap it goes to x = 270, y = 153.5. Otherwise it copies
     * the selected track's size, position, rotation and filter, and the picture view starts
     * hidden. The frame always starts hidden.
     */
    private fun addPictureTrack(track: PictureTrack, uuid: String, bitmap: Bitmap, fromPanel: Boolean) {
        val pictureView = View(this.oneCut)
        this.pictureLayer.addView(pictureView)
        pictureView.background = BitmapDrawable(this.oneCut.resources, bitmap)
        val selectView = SelectView(this.oneCut)
        selectView.setOnSelectViewListener(this)
        selectView.setFrameColor(this.frameColor)
        this.frameLayer.addView(selectView)
        this.bitmapViews[uuid] = PictureViewPair(pictureView, selectView)
        // The Save and Persist helpers write the size and position into the track as well as the
        // views, unlike the plain helpers used during gestures.
        if (fromPanel || this.selectedTrack == null) {
            resizePictureSave(
                    track,
                    pictureView,
                    bitmap.width,
                    bitmap.height
            )
            moveTrackPersist(
                    track,
                    pictureView,
                    ((this.displayWidth - bitmap.width) / 2f),
                    ((this.displayHeight - bitmap.height) / 2f)
            )
            resizeFrame(selectView, bitmap.width, bitmap.height)
            applyOffset(
                    selectView,
                    ((this.displayWidth - bitmap.width) / 2f),
                    ((this.displayHeight - bitmap.height) / 2f)
            )
        } else {
            LogWriter.writeTagged("setPictureTrackAttribute")
            pictureView.visibility = View.GONE
            val selected = this.selectedTrack
            if (selected != null) {
                resizePictureSave(track, pictureView, selected.pictureWidth, selected.pictureHeight)
                moveTrackPersist(track, pictureView, selected.pictureX, selected.pictureY)
                resizeFrame(selectView, selected.pictureWidth, selected.pictureHeight)
                applyOffset(selectView, selected.pictureX, selected.pictureY)
                track.pictureRotateAngle = selected.pictureRotateAngle
                track.pictureFilter = selected.pictureFilter
                pictureView.rotation = selected.pictureRotateAngle
                selectView.rotation = selected.pictureRotateAngle
            }
        }
        selectView.visibility = View.GONE
    }

    /**
     * Returns editing, so frameLayer consumes touches only while a picture is being edited.
     * Touches are ignored while the selected picture is not visible. Rotate and scale always see
     * the event; move sees it only after a SelectView touch.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (!this.editing || this.selectedPictureView?.visibility != 0) return this.editing
        this.rotateDetector.onTouchEvent(event)
        this.scaleDetector.onTouchEvent(event)
        if (this.validGesture) {
            this.moveDetector.onTouchEvent(event)
        }
        // Action 1 is pointer up and 3 is cancel; either ends the armed move.
        if (event.action == 3 || event.action == 1) {
            this.validGesture = false
        }
        return this.editing
    }

    /**
     * Refuses the pinch unless a picture, its frame and its track are all selected. It records the
     * laid-out size and the aspect ratio that onScale keeps for the whole pinch.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        if (this.selectedPictureView == null ||
                this.selectedFrameView == null ||
                this.selectedTrack == null
        ) {
            return false
        }
        this.viewWidth = this.selectedPictureView!!.width.toFloat()
        this.viewHeight = this.selectedPictureView!!.height.toFloat()
        this.startScale = this.viewWidth / this.viewHeight
        return true
    }

    /**
     * Each step widens the picture by the change in finger span and clamps it, then derives the
     * height from the starting aspect ratio. Example: 540x300 (ratio 1.8) with a span growth of 60
     * gives 600x333.3. The x shift of (540 - 600) / 2 = -30 added to the current translation keeps
     * the centre still, and the frame follows with its margin.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (this.startScale > 0.0f) {
            this.scaledWidth = this.viewWidth + (detector.currentSpan - detector.previousSpan)
            val width = this.scaledWidth
            when {
                width < this.minWidth -> this.scaledWidth = this.minWidth.toFloat()
                width > this.maxWidth -> this.scaledWidth = this.maxWidth.toFloat()
            }
            this.scaledHeight = this.scaledWidth / this.startScale
            // The track is not written here; onScaleEnd stores the result once.
            resizePictureView(
                    this.selectedTrack,
                    this.selectedPictureView!!,
                    this.scaledWidth.toInt(),
                    this.scaledHeight.toInt(),
                    false
            )
            this.pictureX = (this.viewWidth - this.scaledWidth) / 2.0f + this.selectedPictureView!!.translationX
            this.pictureY = (this.viewHeight - this.scaledHeight) / 2.0f + this.selectedPictureView!!.translationY
            moveTrackView(
                    this.selectedTrack,
                    this.selectedPictureView!!,
                    this.pictureX,
                    this.pictureY
            )
            resizeFrame(
                    this.selectedFrameView!!,
                    this.scaledWidth.toInt(),
                    this.scaledHeight.toInt()
            )
            applyOffset(
                    this.selectedFrameView!!,
                    this.pictureX,
                    this.pictureY
            )
            // Storing the new size makes the next step grow from this one, so span changes add up
            // over the pinch.
            this.viewWidth = this.scaledWidth
            this.viewHeight = this.scaledHeight
            this.changed = true
        }
        return true
    }

    /**
     * Saves the final size, truncated to whole pixels, and the position into the selected track,
     * but only if some step changed it.
     */
    override fun onScaleEnd(detector: ScaleGestureDetector) {
        if (!this.changed || this.selectedTrack == null) return
        this.selectedTrack!!.pictureWidth = this.viewWidth.toInt()
        this.selectedTrack!!.pictureHeight = this.viewHeight.toInt()
        this.selectedTrack!!.pictureX = this.pictureX
        this.selectedTrack!!.pictureY = this.pictureY
    }

    /**
     * The angle is kept within -360 to 360 by the remainder; Kotlin's % keeps the sign, so -370
     * becomes -10. The same angle goes to the picture and its frame so they turn together.
     */
    override fun onRotate(detector: RotateGestureDetector): Boolean {
        this.rotation -= detector.rotationDelta
        this.rotation %= 360.0f
        if (this.selectedPictureView != null) {
            this.selectedPictureView!!.rotation = this.rotation
        }
        if (this.selectedFrameView != null) {
            this.selectedFrameView!!.rotation = this.rotation
        }
        this.changed = true
        return true
    }

    /**
     * Starts from the picture's current rotation so a new twist continues from where the last one
     * ended.
     */
    override fun onRotateBegin(): Boolean {
        if (this.selectedPictureView == null || this.selectedFrameView == null) return false
        this.rotation = this.selectedPictureView!!.rotation
        return true
    }

    override fun onRotateEnd() {
        if (!this.changed || this.selectedTrack == null) return
        this.selectedTrack!!.pictureRotateAngle = this.rotation
    }

    /**
     * The new position is the translation captured in onMoveBegin plus the detector's moveDelta;
     * the frame gets the same position shifted by its margin and the display offsets.
     */
    override fun onMove(detector: MoveGestureDetector): Boolean {
        LogWriter.writeTagged("gesture")
        this.pictureX = this.startTranslationX + detector.moveDelta.x
        this.pictureY = this.startTranslationY + detector.moveDelta.y
        moveTrackView(
                this.selectedTrack,
                this.selectedPictureView!!,
                this.pictureX,
                this.pictureY
        )
        applyOffset(
                this.selectedFrameView!!,
                this.pictureX,
                this.pictureY
        )
        this.changed = true
        return false
    }

    /**
     * Refuses the move unless a picture, its frame and its track are selected, and records where
     * the picture currently sits.
     */
    override fun onMoveBegin(): Boolean {
        LogWriter.writeTagged("gesture")
        if (this.selectedPictureView == null ||
                this.selectedFrameView == null ||
                this.selectedTrack == null
        ) {
            return false
        }
        this.startTranslationX = this.selectedPictureView!!.translationX
        this.startTranslationY = this.selectedPictureView!!.translationY
        return true
    }

    /**
     * Saves the final position into the selected track if anything changed.
     */
    override fun onMoveEnd() {
        LogWriter.writeTagged("gesture")
        if (!this.changed || this.selectedTrack == null) return
        this.selectedTrack!!.pictureX = this.pictureX
        this.selectedTrack!!.pictureY = this.pictureY
    }

    /**
     * Matches the two lists by index, so it applies only when they have the same size and the
     * given list is in the same order. The filter at the uuid's index is copied in and forwarded
     * to the engine.
     */
    fun syncFilter(uuid: String, pictureTracks: List<PictureTrack>) {
        if (pictureTracks.size == this.pictureTracks.size) {
            val count = this.pictureTracks.size
            for (i in 0 until count) {
                if (uuid == this.pictureTracks[i].uuid) {
                    this.pictureTracks[i].pictureFilter = pictureTracks[i].pictureFilter
                    this.editorEngine?.setImageFilter(
                            uuid,
                            this.pictureTracks[i].pictureFilter
                    )
                    return
                }
            }
        }
    }

    /**
     * Replaces all tracks with the given ones. Selection is reset before clearAll, so its
     * commitChanges finds no change and reports nothing. Views are built as bitmaps arrive, while
     * the engine command is queued at once without waiting for them. Tracks whose bitmap fails to
     * load get no views.
     */
    fun loadPictureTracks(pictureTracks: List<PictureTrack>) {
        this.editing = false
        this.changed = false
        this.selectedUuid = ""
        this.selectedTrack = null
        this.selectedPictureView = null
        this.selectedFrameView = null
        clearAll()
        this.pictureTracks.addAll(pictureTracks)
        "size: ${this.pictureTracks.size}"
        LogWriter.writeTagged("loadPictureTrack")
        // A copy is iterated in the background so later changes to pictureTracks on the UI thread
        // do not affect the loop.
        val loadingTracks = ArrayList(this.pictureTracks)
        doAsync {
            for (track in loadingTracks) {
                val bitmap =
                        BitmapUtils.loadScaledBitmap(
                                track.url,
                                this@PictureEditor.displayWidth,
                                this@PictureEditor.displayHeight
                        )
                if (bitmap != null) {
                    BitmapCacheUtils.putCachedBitmap(track.url, bitmap)
                    uiThread {
                        val pictureView = View(this@PictureEditor.oneCut)
                        this@PictureEditor.pictureLayer.addView(pictureView)
                        pictureView.background = BitmapDrawable(this@PictureEditor.oneCut.resources, bitmap)
                        resizePictureView(
                                track,
                                pictureView,
                                track.pictureWidth,
                                track.pictureHeight
                        )
                        moveTrackView(
                                track,
                                pictureView,
                                track.pictureX,
                                track.pictureY
                        )
                        pictureView.rotation = track.pictureRotateAngle
                        val selectView = SelectView(this@PictureEditor.oneCut)
                        selectView.setOnSelectViewListener(this@PictureEditor)
                        selectView.setFrameColor(this@PictureEditor.frameColor)
                        this@PictureEditor.frameLayer.addView(selectView)
                        this@PictureEditor.bitmapViews[track.uuid] = PictureViewPair(pictureView, selectView)
                        resizeFrame(selectView, track.pictureWidth, track.pictureHeight)
                        applyOffset(
                                selectView,
                                track.pictureX,
                                track.pictureY
                        )
                        selectView.rotation = track.pictureRotateAngle
                        selectView.visibility = View.GONE
                        pictureView.visibility = View.GONE
                    }
                    // Called from the background block right after the view creation is posted,
                    // not after it has run.
                    this@PictureEditor.thumbnailStrip.onPictureLoaded(track.uuid)
                }
            }
        }
        // Sends the full list to the engine with replace set and append unset.
        if (!(this.pictureTracks.isEmpty()) && editorEngine != null) {
            val command = EditCommand()
            command.type = 23
            command.pictureTracks.addAll(this.pictureTracks)
            command.append = false
            command.replace = true
            editorEngine!!.executor.enqueue(command)
        }
    }

    /**
     * Places a frame handleMargin up and left of the picture position and shifts it by the display
     * offsets. With a margin of 15 px and picture x 270, the frame goes to 255 + offsetX.
     */
    private fun applyOffset(view: View, x: Float, y: Float) {
        val handle = this.handleMargin
        view.translationX = x - handle + this.offsetX
        view.translationY = y - handle + this.offsetY
    }

    private fun moveTrackPersist(track: PictureTrack?, view: View, x: Float, y: Float) {
        moveTrackView(track, view, x, y, true)
    }

    /**
     * Sets the picture's translation in picture-layer coordinates, without the display offsets;
     * persist also writes the position into the track.
     */
    private fun moveTrackView(
        track: PictureTrack?,
        view: View,
        x: Float,
        y: Float,
        persist: Boolean = false
    ) {
        view.translationX = x
        view.translationY = y
        if (persist && track != null) {
            track.pictureX = x
            track.pictureY = y
        }
    }

    private fun resizePictureSave(track: PictureTrack?, view: View, w: Int, h: Int) {
        resizePictureView(track, view, w, h, true)
    }

    /**
     * Reuses the view's existing layout params when present and creates plain ones otherwise;
     * persist also writes the size into the track.
     */
    private fun resizePictureView(
        track: PictureTrack?,
        view: View,
        w: Int,
        h: Int,
        persist: Boolean = false
    ) {
        this.layoutParams = view.layoutParams
        if (this.layoutParams == null) {
            this.layoutParams = ViewGroup.LayoutParams(w, h)
        } else {
            this.layoutParams!!.width = w
            this.layoutParams!!.height = h
        }
        view.layoutParams = this.layoutParams
        if (persist && track != null) {
            track.pictureWidth = w
            track.pictureHeight = h
        }
    }

    /**
     * Adds the margin on both sides, so a 540 px picture with a 15 px margin gets a 570 px frame.
     */
    private fun resizeFrame(view: SelectView, w: Int, h: Int) {
        val handle = this.handleMargin
        view.setSize((w + handle * 2.0f).toInt(), (h + handle * 2.0f).toInt())
    }

    /**
     * The picture view and its selection frame for one track, as stored in bitmapViews.
     */
    class PictureViewPair(@JvmField var pictureView: View, @JvmField var frameView: SelectView)

    /**
     * Handles the result of loadPicture for a copy: a null track shows a failure toast, otherwise
     * the preview is asked to copy using the new track's uuid.
     */
    class CopyPictureCallback(private val editor: PictureEditor, private val activity: Activity) :
            TrackCallback {

        override fun onTrackReady(track: PictureTrack?) {
            if (track == null) {
                Toast.makeText(
                                this.activity,
                                this.activity.getString(R.string.copy_picture_fail_tip),
                                Toast.LENGTH_SHORT
                        )
                        .show()
                return
            }
            this.editor.previewCallback?.copySelectedSecondaryTrack(track.uuid)
        }
    }

    /**
     * Receives the track made by loadPicture, or null when no bitmap could be obtained.
     */
    interface TrackCallback {

        fun onTrackReady(track: PictureTrack?)
    }

    /**
     * Same as the copy callback, but a successful track is passed to the preview's cut action and
     * a failure shows the cut failure text.
     */
    class CutPictureCallback(private val editor: PictureEditor, private val activity: Activity) :
            TrackCallback {

        override fun onTrackReady(track: PictureTrack?) {
            if (track == null) {
                Toast.makeText(
                                this.activity,
                                this.activity.getString(R.string.cut_picture_fail_tip),
                                Toast.LENGTH_SHORT
                        )
                        .show()
                return
            }
            this.editor.previewCallback?.cutSelectedSecondaryTrack(track.uuid)
        }
    }
}
