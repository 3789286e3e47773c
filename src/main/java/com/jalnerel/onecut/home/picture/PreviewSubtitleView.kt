/*
 * Keeps an editable on-screen copy of each text overlay in a video preview and keeps it in step
 * with an editor that draws the same text as bitmaps. Every track gets a TextView in previewLayout
 * and a SelectView frame in overlayLayout, keyed by uuid in viewMap; only the selected track's
 * views are shown, while the editor's own copy of that text is hidden. Touches on overlayLayout
 * drive long-press, drag, pinch and rotate detectors, which move the live views and set isEdited;
 * the gesture end callbacks copy the result into the TextTrack, and ending the selection or
 * commitPendingChange re-renders and reports it. The onTrack…Changed methods apply changes that
 * arrive as a full track list to the local list, the views and the editor. measureView writes its
 * result into textWidth and textHeight, so each caller reads them right after calling it.
 */
package com.jalnerel.onecut.home.picture

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.analytics.EventTracker
import com.jalnerel.onecut.editor.TrackEditor
import com.jalnerel.onecut.editor.command.EditCommand
import com.jalnerel.onecut.home.utils.TypefaceCacheUtils
import com.jalnerel.onecut.home.view.HomeViewController
import com.jalnerel.onecut.home.view.gesture.LongPressDetector
import com.jalnerel.onecut.home.view.gesture.MoveGestureDetector
import com.jalnerel.onecut.home.view.gesture.RotateGestureDetector
import com.jalnerel.onecut.home.view.bottommenu.text.FontCatalog
import com.jalnerel.onecut.home.view.previewtext.PreviewFrameLayout
import com.jalnerel.onecut.home.view.previewtext.SelectView
import com.jalnerel.onecut.nativelib.media.MediaController.TextTrack
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.UUID
import kotlin.math.ceil

/**
 * Implements every gesture listener itself, so one instance holds all gesture state; on
 * construction it registers itself as overlayLayout's touch listener and previewLayout's detach
 * listener.
 */
@SuppressLint("ClickableViewAccessibility")
class PreviewSubtitleView(private val previewLayout: PreviewFrameLayout, private val overlayLayout: FrameLayout, val callback: TrackListener): ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, LongPressDetector.LongPressListener, MoveGestureDetector.MoveGestureListener, RotateGestureDetector.RotateGestureListener, PreviewFrameLayout.DetachListener,
    SelectView.SelectViewListener {

    private val context: OneCut = OneCut.getInstance()
    /**
     * Margin of 15 dp, in pixels, by which the selection frame extends beyond the text on each
     * side; see setSelectSize and setSelectPosition.
     */
    private val handleOffset: Int = DensityUtils.dpToPx(context, 15)
    /**
     * Pixel size for new tracks; TextTrack.textSize is kept in pixels and applied with
     * COMPLEX_UNIT_PX.
     */
    private val defaultTextSize = DensityUtils.spToPx(context, 14.0f)
    /**
     * Draw order list: selecting a track moves it to the end, and the same-size list handlers
     * update entries by the index they have in the incoming list.
     */
    val tracks = ArrayList<TextTrack>()
    val screenWidth: Int = DensityUtils.getScreenSize(context).x
    val maxTextWidth: Int = DensityUtils.dpToPx(context, 342)
    /**
     * Empty when nothing is selected; many methods test isNotEmpty before acting on the selection.
     */
    var selectedUuid: String = ""
    var selectedViews: TextTrackViews? = null
    /**
     * Scratch results of onTrackListChanged: the incoming track with the given uuid, and an
     * incoming track whose uuid is not yet in tracks.
     */
    private var addedTrack: TextTrack? = null
    private var extraTrack: TextTrack? = null
    /**
     * Live views of every track, keyed by uuid; an entry is added with its track and removed with
     * it.
     */
    private val viewMap = HashMap<String,TextTrackViews>()
    private var currentTime: Long = 0L
    /**
     * Holds the running text size during a pinch: onScaleBegin seeds it, onScale adds to it and
     * onScaleEnd stores it in the track.
     */
    private var textSizeAtScaleStart: Float = 0f
    /**
     * Text box size after the last scale step, used to shift the view by half the size change so
     * it stays centred.
     */
    private var widthAtScaleStart = 0f
    private var heightAtScaleStart = 0f
    /**
     * Running rotation of the selected views during a twist gesture, in degrees.
     */
    private var rotationAngle = 0f

    /**
     * Set by a long press and cleared on ACTION_UP or ACTION_CANCEL; the move detector is only fed
     * events while it is set.
     */
    private var isLongPressing = false
    /**
     * Set together with isLongPressing; onTouched reads it to open text editing and then clears
     * it.
     */
    private var longPressPending = false
    /**
     * These three flags keep a drag apart from a pinch or rotation: each begin callback refuses to
     * start while a conflicting gesture runs.
     */
    private var isScaling = false
    private var isRotating = false
    private var isDragging = false
    private var isUniqueUuid = false
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f

    var selectedTrack: TextTrack? = null
    var editListener: TrackEditor? = null
    var homeListener: HomeViewController? = null
    /**
     * Lets clearSelection restore the selected view's alpha from the track when the selection
     * ends.
     */
    var alphaChanged = false

    // Half the default size: a pinch never shrinks the text to nothing, which would leave it no
    // width or height to render.
    private var minTextSize = DensityUtils.spToPx(context, 7.0f)

    /**
     * Scratch holder reused by setViewSize; it carries no state between calls.
     */
    private var layoutParams: ViewGroup.LayoutParams? = null
    private val longPressDetector = LongPressDetector(context, this)
    private val moveDetector = MoveGestureDetector(context, this)
    private val rotateDetector = RotateGestureDetector(context, this)
    private val scaleDetector = ScaleGestureDetector(context, this)

    /**
     * Added to the selection frame's position in setSelectPosition, together with handleOffset.
     */
    @JvmField
    var selectOffsetX = 0
    @JvmField
    var selectOffsetY = 0
    /**
     * Size of the preview area that addTrack uses to centre a new track.
     */
    @JvmField
    var canvasWidth = 0
    @JvmField
    var canvasHeight = 0

    /**
     * Output of measureView, in pixels; each caller reads it right after measuring.
     */
    var textWidth = 0
    var textHeight = 0

    /**
     * True while a track is selected; onTouch consumes events and feeds the detectors only in that
     * state.
     */
    private var isSelected = false
    /**
     * Marks changes on the live views that the editor has not yet been told about; selectTrack
     * with isSelect false and commitPendingChange act on it.
     */
    private var isEdited = false
    /**
     * Text captured at pinch start and measured on each scale step.
     */
    private var lastText = ""

    /**
     * Paint used only by renderTrack to draw a track into a bitmap.
     */
    private val measurePaint = TextPaint()

    init {
        measurePaint.isAntiAlias = true
        overlayLayout.setOnTouchListener(this)
        previewLayout.setOnDetachedFromWindowListener(this)
    }


    /**
     * Creates a track that starts at the current time and lasts 3000 ms, builds its views, and
     * hands it with a rendered bitmap to the editor. A new track gets the default size and font
     * and is centred: with canvasWidth 1080 and a measured width of 200, textX is (1080 - 200) / 2
     * = 440. Otherwise it copies style, rotation and position from the selected track, and its
     * views start hidden.
     */
    fun addTrack(text: String, newTrack: Boolean): TextTrack {
        val track = TextTrack()
        tracks.add(track)
        track.textContent = text
        // A 32-character hex id with the dashes removed; it keys viewMap and every editor call.
        track.uuid = UUID.randomUUID().toString().replace("-", "")
        track.timeEnd = currentTime + 3000
        track.timeStart = currentTime
        if (newTrack) {
            track.textSize = defaultTextSize
            track.url = FontCatalog.getDefaultFontUrl()
        } else {
            selectedTrack?.let {
                track.textSize = it.textSize
                track.url = it.url
                track.textHexColor = it.textHexColor
                track.textColor = it.textColor
                track.textTransparency = it.textTransparency
                track.textRotateAngle = it.textRotateAngle
                track.textX = it.textX
                track.textY = it.textY
            }
        }

        val textView = TextView(context)
        previewLayout.addView(textView)
        applyTrackStyle(textView, track)
        // The view must be styled before measuring, since measureView reads the view's paint; it
        // sets textWidth and textHeight, which the next lines read.
        measureView(textView, "")
        setViewSize(textView, textWidth, textHeight)

        if (newTrack) {
            track.textX = (canvasWidth - textWidth) / 2f
            track.textY = (canvasHeight - textHeight) / 2f
        }
        setViewPosition(textView, track.textX, track.textY)

        val selectView = SelectView(context)
        selectView.setOnSelectViewListener(this)
        overlayLayout.addView(selectView)
        setSelectSize(selectView, textWidth, textHeight)
        setSelectPosition(selectView, track.textX, track.textY)

        if (!newTrack) {
            // Copies start hidden; setCurrentTime shows them once they are selected.
            textView.visibility = View.GONE
            selectView.visibility = View.GONE
            selectView.rotation = track.textRotateAngle
        }
        viewMap[track.uuid] = TextTrackViews(textView, selectView)
        // The bitmap size comes from these fields, so they are set before renderTrack runs.
        track.width = textWidth
        track.height = textHeight

        editListener?.addTextTrack(track, newTrack, !newTrack, renderTrack(track))
        return track
    }

    /**
     * Only type 4 is handled. Selecting looks up the track, reports its transparency, shows its
     * live views if the current time allows, hides the editor's copy, moves the track to the end
     * of tracks and queues an edit command of type 31 with the uuid. Deselecting re-renders the
     * track in the editor and sends operation 57 only if it was edited, then clears the selection.
     */
    fun selectTrack(uuid: String, type: Int, isSelect: Boolean) {
        if (type == 4) {
            LogWriter.writeTagged("setSelectTextTrack") { "uuid: $uuid  isSelect: $isSelect" }
            if (isSelect) {
                isSelected = true
                isEdited = false
                selectedUuid = uuid
                for (track in tracks) {
                    if (uuid == track.uuid) {
                        selectedTrack = track
                        callback.onTransparencyChanged(track.textTransparency)
                        break
                    }
                }
                selectedViews = viewMap[selectedUuid]
                // Re-runs the time check so the newly selected views are shown or hidden for the
                // current position.
                setCurrentTime(currentTime)

                if (selectedUuid.isNotEmpty() && selectedTrack != null) {
                    editListener?.setTextVisible(selectedUuid, false)
                    // Removing and then adding moves the track to the end of the list.
                    tracks.remove(selectedTrack!!)
                    tracks.add(selectedTrack!!)
                    editListener?.let {
                        if (selectedUuid.isNotEmpty()) {
                            it.executor.enqueue(EditCommand().apply {
                                this.type = 31
                                this.path = selectedUuid
                            })
                        }
                    }
                }
            } else {
                if (isEdited && selectedUuid.isNotEmpty() && selectedTrack != null) {
                    editListener?.let {
                        it.clearTextTrack(selectedUuid)
                        it.addTextTrack(selectedTrack!!, false, false, renderTrack(selectedTrack!!))
                    }
                    homeListener?.buildAndSendOperation(selectedUuid, 57)
                }
                clearSelection()
            }
        }
    }

    /**
     * Sends operation 57 once for pending live edits and clears isEdited, so a later deselect does
     * not send it again; callers run it before applying other changes to the selected track.
     */
    fun commitPendingChange() {
        if (isEdited && selectedUuid.isNotEmpty()) {
            isEdited = false
            homeListener?.buildAndSendOperation(selectedUuid, 57)
        }
    }

    /**
     * Gives the track back to the editor: its bitmap becomes visible again and the live views are
     * hidden. The alpha restore runs before selectedViews and selectedTrack are cleared, because
     * it needs both.
     */
    private fun clearSelection() {
        editListener?.setTextVisible(selectedUuid, true)
        selectedViews?.let {
            it.textView.visibility = View.GONE
            it.selectView.visibility = View.GONE
        }
        if (alphaChanged) {
            alphaChanged = false
            if (selectedViews != null && selectedTrack != null) {
                selectedViews!!.textView.alpha = selectedTrack!!.textTransparency
            }
        }
        selectedViews = null
        selectedTrack = null
        isSelected = false
        isEdited = false
        selectedUuid = ""
    }

    /**
     * duration and offset are in seconds and are stored as milliseconds. A positive offset of 1.2
     * with duration 2 gives 1200 to 3200; a negative offset clips the start to 0 and keeps the
     * end, so offset -0.5 with duration 2 gives 0 to 1500.
     */
    fun setTrackTiming(uuid: String, duration: Float, offset: Float) {
        for (selected in tracks) {
            if (uuid == selected.uuid) {
                commitPendingChange()
                if (offset < 0) {
                    selected.timeStart = 0
                    selected.timeEnd = ((offset + duration) * 1000).toLong()
                } else {
                    selected.timeStart = (offset * 1000).toLong()
                    selected.timeEnd = selected.timeStart + (duration * 1000).toLong()
                }
                setCurrentTime(currentTime)
                editListener?.updateTextTrack(selected)
                break
            }
        }
    }

    /**
     * Applies only to the selected track. It measures the new text before the view holds it,
     * resizes both views, re-renders the editor's bitmap, writes the text into the matching type 4
     * entry of the secondary track list, and sends operation 67.
     */
    fun setTrackText(uuid: String, text: String) {
        if (uuid == selectedUuid && selectedTrack != null && selectedViews != null) {
            commitPendingChange()
            selectedTrack!!.textContent = text
            val selectViews = selectedViews!!
            measureView(selectViews.textView, text)
            setViewSize(selectViews.textView, textWidth, textHeight)
            selectViews.textView.text = text
            setSelectSize(selectViews.selectView, textWidth, textHeight)
            selectedTrack!!.width = textWidth
            selectedTrack!!.height = textHeight
            editListener?.let {
                it.clearTextTrack(uuid)
                it.addTextTrack(selectedTrack!!, false, false, renderTrack(selectedTrack!!))
            }
            homeListener?.let {
                it.editScroller.secondaryTrack?.trackInformations?.firstOrNull { info ->
                    uuid == info.uuid && info.trackType == 4
                }?.let { info ->
                    info.path = text
                    info.soundManager.setTextDesc(text)
                }
                it.buildAndSendOperation(uuid, 67)
            }
        }
    }

    /**
     * A font, colour or transparency change from the text panel: applied to the selected text's
     * live view at once, and to the editor's copy when the selection ends (operation 57).
     */
    fun setSelectedStyle(change: (TextTrack) -> Unit) {
        val track = selectedTrack ?: return
        val views = selectedViews ?: return
        change(track)
        applyTrackStyle(views.textView, track)
        // Measuring after applyTrackStyle picks up the new font and size; the new box is stored so
        // the later render uses it.
        measureView(views.textView, "")
        setViewSize(views.textView, textWidth, textHeight)
        setSelectSize(views.selectView, textWidth, textHeight)
        track.width = textWidth
        track.height = textHeight
        isEdited = true
    }

    /**
     * Stores the time even with no selection, because selecting later and the timing handlers
     * re-run the check with it.
     */
    fun setCurrentTime(newTime: Long) {
        currentTime = newTime
        if (selectedUuid.isNotEmpty() && selectedViews != null && selectedTrack != null) {
            LogWriter.writeTagged("setCurrentTime") {
                "currentTime: $newTime timeStart: ${selectedTrack!!.timeStart} timeEnd: ${selectedTrack!!.timeEnd}"
            }
            // the selected text is only shown while the current time lies inside its range
            if ((selectedTrack!!.timeStart > newTime + 2 && selectedTrack!!.timeStart > newTime - 2) || selectedTrack!!.timeEnd <= newTime) {
                // Reached when the start is more than 2 ms ahead or the end has passed: with
                // timeStart 1000, time 998 still shows the text and 997 hides it, and a time equal
                // to timeEnd hides it.
                selectedViews!!.textView.visibility = View.GONE
                selectedViews!!.selectView.visibility = View.GONE
            } else {
                selectedViews!!.textView.visibility = View.VISIBLE
                selectedViews!!.selectView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Reuses the view's existing LayoutParams when it has some, so the type the parent set is
     * kept; otherwise plain ViewGroup.LayoutParams are created.
     */
    fun setViewSize(view: View?, w: Int, h: Int) {
        view?.let {
            layoutParams = it.layoutParams
            if (layoutParams == null) {
                layoutParams = ViewGroup.LayoutParams(w, h)
            } else {
                layoutParams!!.width = w
                layoutParams!!.height = h
            }
            it.layoutParams = layoutParams
        }
    }

    /**
     * The frame is handleOffset larger on every side: with handleOffset 45 px and text of 300 x
     * 60, the frame is 390 x 150.
     */
    fun setSelectSize(selectView: SelectView?, w: Int, h: Int) {
        selectView?.setSize(w + handleOffset * 2, h + handleOffset * 2)
    }

    /**
     * Returns true only while a track is selected, so touches otherwise pass through
     * overlayLayout. The long-press, scale and rotate detectors see every event, but the move
     * detector only sees events after a long press, so a drag needs a long press first.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        LogWriter.writeTagged("PreviewSubtitleView") { "count: ${event.pointerCount}" }
        if (isSelected) {
            longPressDetector.gestureDetector.onTouchEvent(event)
            scaleDetector.onTouchEvent(event)
            rotateDetector.onTouchEvent(event)
            if (isLongPressing) {
                moveDetector.onTouchEvent(event)
            }
            // The long-press state ends when the finger lifts or the gesture is cancelled, so the
            // next drag needs a new long press.
            if ((event.action == MotionEvent.ACTION_CANCEL) || (event.action == MotionEvent.ACTION_UP)) {
                isLongPressing = false
            }
        }
        return isSelected
    }

    /**
     * Sets both flags; onTouched consumes the pending one.
     */
    override fun onLongPress() {
        isLongPressing = true
        longPressPending = true
    }

    /**
     * Opens text editing for the selected track when a long press was pending, then clears the
     * flag in every case.
     */
    override fun onTouched() {
        if (longPressPending && selectedViews != null && selectedUuid.isNotEmpty() && selectedTrack != null) {
            EventTracker.getInstance().logEvent("text_edit_screen")
            callback.onTextChanged(selectedUuid, selectedTrack!!.textContent)
        }
        longPressPending = false
    }

    /**
     * The new position is the translation at drag start plus the detector's moveDelta. Both views
     * move by the same amount, so the frame stays around the text. The track itself is only
     * updated in onMoveEnd.
     */
    override fun onMove(detector: MoveGestureDetector): Boolean {
        LogWriter.writeTagged("onLongPressMove")
        val textViews = selectedViews!!
        setViewPosition(textViews.textView, dragOffsetX + detector.moveDelta.x, dragOffsetY + detector.moveDelta.y)
        setSelectPosition(textViews.selectView, dragOffsetX + detector.moveDelta.x, dragOffsetY + detector.moveDelta.y)
        isEdited = true
        return false
    }

    /**
     * Refuses to start while a pinch or rotation is running, and records the starting translation.
     */
    override fun onMoveBegin(): Boolean {
        if (selectedViews == null || isRotating || isScaling) return false
        isDragging = true
        dragOffsetX = selectedViews!!.textView.translationX
        dragOffsetY = selectedViews!!.textView.translationY
        return true
    }

    /**
     * Copies the final translation into the track only when something was edited.
     */
    override fun onMoveEnd() {
        isDragging = false
        if (isEdited) {
            EventTracker.getInstance().logEvent("text_move")
            selectedTrack?.let {
                it.textX = selectedViews!!.textView.translationX
                it.textY = selectedViews!!.textView.translationY
            }
        }
    }

    private fun setViewPosition(view: View, x: Float, y: Float) {
        view.translationX = x
        view.translationY = y
    }

    /**
     * Refused while dragging. Captures the current size, text and box for onScale.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        if (selectedViews == null || isDragging) return false
        isScaling = true
        textSizeAtScaleStart = selectedViews!!.textView.textSize
        lastText = selectedViews!!.textView.text.toString()
        widthAtScaleStart = selectedViews!!.textView.width.toFloat()
        heightAtScaleStart = selectedViews!!.textView.height.toFloat()
        LogWriter.writeTagged("textScale") { "mLastTextSize: $textSizeAtScaleStart" }
        return true
    }

    /**
     * Stores the running size, the position and a freshly measured box in the track; nothing is
     * stored if no edit happened.
     */
    override fun onScaleEnd(detector: ScaleGestureDetector) {
        isScaling = false
        if (isEdited && selectedTrack != null) {
            measureView(selectedViews!!.textView, "")
            selectedTrack!!.textSize = textSizeAtScaleStart
            selectedTrack!!.textX = selectedViews!!.textView.translationX
            selectedTrack!!.textY = selectedViews!!.textView.translationY
            selectedTrack!!.width = textWidth
            selectedTrack!!.height = textHeight
        }
    }

    /**
     * Each step adds a tenth of the span change in pixels, so a span going from 200 to 230 px
     * grows the text by 3 px. The size is clamped at minTextSize, the view is re-measured and
     * moved by half the change in box size, and the new box becomes the base for the next step.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        textSizeAtScaleStart += (detector.currentSpan - detector.previousSpan) / 10f
        LogWriter.writeTagged("textScale") { "mLastTextSize: $textSizeAtScaleStart  span: ${(detector.currentSpan - detector.previousSpan) / 10f}" }
        if (textSizeAtScaleStart < minTextSize) {
            textSizeAtScaleStart = minTextSize
        }
        selectedViews!!.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeAtScaleStart)
        measureView(selectedViews!!.textView, lastText)
        setViewSize(selectedViews!!.textView, textWidth, textHeight)
        // keep the text centred while its size changes
        val newX = selectedViews!!.textView.translationX + (widthAtScaleStart - textWidth) / 2
        val newY = selectedViews!!.textView.translationY + (heightAtScaleStart - textHeight) / 2
        setViewPosition(selectedViews!!.textView, newX, newY)
        setSelectSize(selectedViews!!.selectView, textWidth, textHeight)
        setSelectPosition(selectedViews!!.selectView, newX, newY)
        // Updated on each step because the centring shift on the next step is relative to this
        // box.
        widthAtScaleStart = textWidth.toFloat()
        heightAtScaleStart = textHeight.toFloat()
        isEdited = true
        return true
    }

    /**
     * The detector's delta is subtracted, and taking the remainder by 360 keeps the angle between
     * -360 and 360 degrees; both views get the same angle so the frame stays aligned.
     */
    override fun onRotate(detector: RotateGestureDetector): Boolean {
        rotationAngle -= detector.rotationDelta
        rotationAngle %= 360
        selectedViews!!.textView.rotation = rotationAngle
        selectedViews!!.selectView.rotation = rotationAngle
        isEdited = true
        return true
    }

    /**
     * Refused while dragging; it starts from the view's current rotation, so twisting continues
     * from the stored angle.
     */
    override fun onRotateBegin(): Boolean {
        if (selectedViews == null || isDragging) return false
        isRotating = true
        rotationAngle = selectedViews!!.textView.rotation
        return true
    }

    /**
     * Stores the angle in the track only when an edit happened.
     */
    override fun onRotateEnd() {
        isRotating = false
        if (isEdited && selectedTrack != null) {
            selectedTrack!!.textRotateAngle = rotationAngle
        }
    }

    /**
     * Clears the shared typeface cache when the preview leaves the window.
     */
    override fun onDetached() {
        LogWriter.writeTagged("onDetachedFromWindow")
        TypefaceCacheUtils.clearCache()
    }

    /**
     * Handles one track, found by uuid, being added or removed. When the incoming list is longer,
     * the matching track is appended with hidden views and sent to the editor. When it is shorter,
     * the local track is removed with its views and its editor copy; a selection on it is
     * committed and cleared first.
     */
    fun onTrackCountChanged(uuid: String, newTracks: List<TextTrack>) {
        if (newTracks.size > tracks.size) {
            for (newTrack in newTracks) {
                if (uuid == newTrack.uuid) {
                    tracks.add(newTrack)
                    addTrackViewsFromTrack(newTrack)
                    editListener?.addTextTrack(newTrack, false, true, renderTrack(newTrack))
                    break
                }
            }
        } else if (newTracks.size < tracks.size) {
            for (oldTrack in tracks) {
                if (uuid == oldTrack.uuid) {
                    if (selectedUuid == uuid) {
                        commitPendingChange()
                        clearSelection()
                    }
                    tracks.remove(oldTrack)
                    viewMap[uuid]?.let {
                        previewLayout.removeView(it.textView)
                        overlayLayout.removeView(it.selectView)
                    }
                    viewMap.remove(uuid)
                    editListener?.clearTextTrack(uuid)
                    break
                }
            }
        }
    }

    /**
     * For lists of equal size, the entry at the index where uuid sits in newTracks is removed and
     * the incoming track is appended, so that track moves to the end of the draw order; the editor
     * then gets the update.
     */
    fun onTrackReordered(uuid: String, newTracks: List<TextTrack>) {
        if (newTracks.size == tracks.size) {
            for (i in newTracks.indices) {
                if (uuid == newTracks[i].uuid) {
                    tracks.removeAt(i)
                    tracks.add(newTracks[i])
                    setCurrentTime(currentTime)
                    editListener?.updateTextTrack(tracks.last())
                    break
                }
            }
        }
    }

    /**
     * Handles a list that grew or shrank while one existing track, given by uuid, changed. When it
     * grew, the changed track replaces the local one and the incoming track with an unknown uuid
     * is appended with new views. When it shrank, the first local track missing from the new list
     * is removed with its views and editor copy, and then the changed track replaces its local
     * entry.
     */
    fun onTrackListChanged(uuid: String, newTracks: List<TextTrack>) {
        if (newTracks.size > tracks.size) {
            for (newTrack in newTracks) {
                if (uuid == newTrack.uuid) {
                    addedTrack = newTrack
                }
                // Reset for each incoming track; it ends false if any local track has the same
                // uuid, and the last unknown track found becomes extraTrack.
                isUniqueUuid = true
                for (existing in tracks) {
                    if (existing.uuid == newTrack.uuid) {
                        isUniqueUuid = false
                        break
                    }
                }
                if (isUniqueUuid) {
                    extraTrack = newTrack
                }
            }
            if (addedTrack != null && extraTrack != null) {
                for (oldTrack in tracks) {
                    if (uuid == oldTrack.uuid) {
                        tracks.remove(oldTrack)
                        break
                    }
                }
                // Appended at the end, so the changed track is drawn after the others, followed by
                // the new one.
                tracks.add(addedTrack!!)
                editListener?.updateTextTrack(addedTrack!!)
                tracks.add(extraTrack!!)
                addTrackViewsFromTrack(extraTrack!!)
                editListener?.addTextTrack(extraTrack!!, false, true, renderTrack(extraTrack!!))
            }
        } else if (newTracks.size < tracks.size) {
            for (newTrack in newTracks) {
                if (uuid == newTrack.uuid) {
                    addedTrack = newTrack
                    if (selectedUuid == uuid) {
                        // Keeps the selection pointing at the incoming object, so later live edits
                        // go to the track stored in the list.
                        selectedTrack = addedTrack
                    }
                    break
                }
            }
            if (addedTrack != null) {
                for (oldTrack in tracks) {
                    isUniqueUuid = true
                    for (newTrack in newTracks) {
                        if (oldTrack.uuid == newTrack.uuid) {
                            isUniqueUuid = false
                            break
                        }
                    }
                    if (isUniqueUuid) {
                        if (selectedUuid == oldTrack.uuid) {
                            commitPendingChange()
                            clearSelection()
                        }
                        tracks.remove(oldTrack)
                        previewLayout.removeView(viewMap[oldTrack.uuid]?.textView)
                        overlayLayout.removeView(viewMap[oldTrack.uuid]?.selectView)
                        viewMap.remove(oldTrack.uuid)
                        editListener?.clearTextTrack(oldTrack.uuid)
                        // Only one missing track is removed per call.
                        break
                    }
                }
                for (oldTrack in tracks) {
                    if (uuid == oldTrack.uuid) {
                        tracks.remove(oldTrack)
                        break
                    }
                }
                tracks.add(addedTrack!!)
                editListener?.updateTextTrack(addedTrack!!)
                setCurrentTime(currentTime)
            }
        }
    }

    /**
     * For lists of equal size, copies size, position, rotation and box from the incoming track
     * into the local entry at the same index and updates both views; the editor copy is cleared
     * and rendered again from the local track.
     */
    fun onTrackLayoutChanged(uuid: String, newTracks: List<TextTrack>) {
        if (newTracks.size == tracks.size) {
            for (i in newTracks.indices) {
                val newTrack = newTracks[i]
                if (uuid == newTrack.uuid) {
                    viewMap[uuid]?.let {
                        it.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTrack.textSize)
                        measureView(it.textView, "")
                        setViewSize(it.textView, textWidth, textHeight)
                        setViewPosition(it.textView, newTrack.textX, newTrack.textY)
                        it.textView.rotation = newTrack.textRotateAngle
                        setSelectSize(it.selectView, textWidth, textHeight)
                        setSelectPosition(it.selectView, newTrack.textX, newTrack.textY)
                        it.selectView.rotation = newTrack.textRotateAngle
                        tracks[i].textSize = newTrack.textSize
                        tracks[i].textX = newTrack.textX
                        tracks[i].textY = newTrack.textY
                        tracks[i].textRotateAngle = newTrack.textRotateAngle
                        tracks[i].width = newTrack.width
                        tracks[i].height = newTrack.height
                        editListener?.let { editor ->
                            editor.clearTextTrack(uuid)
                            editor.addTextTrack(tracks[i], false, true, renderTrack(tracks[i]))
                        }
                    }
                    break
                }
            }
        }
    }

    /**
     * Same pattern for colour: the view, the local entry and a fresh editor bitmap.
     */
    fun onTrackColorChanged(uuid: String, newTracks: List<TextTrack>) {
        if (newTracks.size == tracks.size) {
            for (i in newTracks.indices) {
                val newTrack = newTracks[i]
                if (uuid == newTrack.uuid) {
                    viewMap[uuid]?.let {
                        it.textView.setTextColor(newTrack.textColor)
                    }
                    tracks[i].textColor = newTrack.textColor
                    editListener?.let {
                        it.clearTextTrack(uuid)
                        it.addTextTrack(tracks[i], false, true, renderTrack(tracks[i]))
                    }
                    break
                }
            }
        }
    }

    /**
     * Same pattern for transparency; the view's alpha takes the 0 to 1 value as it is.
     */
    fun onTrackTransparencyChanged(uuid: String, newTracks: List<TextTrack>) {
        if (newTracks.size == tracks.size) {
            for (i in newTracks.indices) {
                val newTrack = newTracks[i]
                if (uuid == newTrack.uuid) {
                    viewMap[uuid]?.let {
                        it.textView.alpha = newTrack.textTransparency
                    }
                    tracks[i].textTransparency = newTrack.textTransparency
                    editListener?.let {
                        it.clearTextTrack(uuid)
                        it.addTextTrack(tracks[i], false, true, renderTrack(tracks[i]))
                    }
                    break
                }
            }
        }
    }

    /**
     * Changes the font: the view is re-measured with the new typeface, while the local entry takes
     * url, position and box from the incoming track.
     */
    fun onTrackUrlChanged(uuid: String, newTracks: List<TextTrack>) {
        if (newTracks.size == tracks.size) {
            for (i in newTracks.indices) {
                val newTrack = newTracks[i]
                if (uuid == newTrack.uuid) {
                    viewMap[uuid]?.let {
                        val typeface = TypefaceCacheUtils.mInstance.getTypeface(newTrack.url)
                        it.textView.typeface = typeface
                        measureView(it.textView, "")
                        setViewSize(it.textView, textWidth, textHeight)
                        setSelectSize(it.selectView, textWidth, textHeight)
                    }
                    tracks[i].url = newTrack.url
                    tracks[i].textX = newTrack.textX
                    tracks[i].textY = newTrack.textY
                    tracks[i].width = newTrack.width
                    tracks[i].height = newTrack.height
                    editListener?.let {
                        it.clearTextTrack(uuid)
                        it.addTextTrack(tracks[i], false, true, renderTrack(tracks[i]))
                    }
                    break
                }
            }
        }
    }

    /**
     * Sets the new text and re-measures the view, then copies text, position and box from the
     * incoming track before re-rendering in the editor.
     */
    fun onTrackContentChanged(uuid: String, newTracks: List<TextTrack>) {
        if (newTracks.size == tracks.size) {
            for (i in newTracks.indices) {
                val newTrack = newTracks[i]
                if (uuid == newTrack.uuid) {
                    viewMap[uuid]?.let {
                        it.textView.text = newTrack.textContent
                        measureView(it.textView, "")
                        setViewSize(it.textView, textWidth, textHeight)
                        setSelectSize(it.selectView, textWidth, textHeight)
                    }
                    tracks[i].textContent = newTrack.textContent
                    tracks[i].textX = newTrack.textX
                    tracks[i].textY = newTrack.textY
                    tracks[i].width = newTrack.width
                    tracks[i].height = newTrack.height
                    editListener?.let {
                        it.clearTextTrack(uuid)
                        it.addTextTrack(tracks[i], false, true, renderTrack(tracks[i]))
                    }
                    break
                }
            }
        }
    }

    /**
     * Does nothing when the list is already empty; otherwise it removes every child of both
     * layouts, not only the track views.
     */
    fun clearTracks() {
        if (tracks.isNotEmpty()) {
            previewLayout.removeAllViews()
            overlayLayout.removeAllViews()
            tracks.clear()
            viewMap.clear()
        }
    }

    /**
     * Replaces all tracks: the selection is dropped without telling the editor, the old views are
     * removed, and new views and bitmaps are built for each incoming track.
     */
    fun setTracks(newTracks: List<TextTrack>) {
        isSelected = false
        isEdited = false
        selectedUuid = ""
        selectedTrack = null
        selectedViews = null
        clearTracks()
        tracks.addAll(newTracks)
        // bitmaps are rendered in the background, the views are created on the UI thread
        val loaded = ArrayList(tracks)
        doAsync {
            for (track in loaded) {
                uiThread {
                    addTrackViewsFromTrack(track)
                }
                // This editor call runs on the background thread, not the UI thread.
                editListener?.addTextTrack(track, false, true, renderTrack(track))
            }
        }
    }

    /**
     * Builds hidden views for a track that already carries its style, position and rotation.
     */
    private fun addTrackViewsFromTrack(track: TextTrack) {
        val textView = TextView(context)
        previewLayout.addView(textView)
        applyTrackStyle(textView, track)
        measureView(textView, "")
        setViewSize(textView, textWidth, textHeight)
        setViewPosition(textView, track.textX, track.textY)
        textView.visibility = View.GONE

        val selectView = SelectView(context)
        selectView.setOnSelectViewListener(this)
        // The frame gets its rotation here, while applyTrackStyle rotates the text view.
        selectView.rotation = track.textRotateAngle
        overlayLayout.addView(selectView)
        setSelectSize(selectView, textWidth, textHeight)
        setSelectPosition(selectView, track.textX, track.textY)
        selectView.visibility = View.GONE

        viewMap[track.uuid] = TextTrackViews(textView, selectView)
    }

    /**
     * Moves the frame up and left by handleOffset so it surrounds the text, then adds
     * selectOffsetX and selectOffsetY: text at x 100 with handleOffset 45 and an offset of 0 puts
     * the frame at x 55.
     */
    private fun setSelectPosition(selectView: View, x: Float, y: Float) {
        selectView.translationX = x - handleOffset + selectOffsetX
        selectView.translationY = y - handleOffset + selectOffsetY
    }

    /**
     * Measures with the view's current paint; an empty text argument means the view's own text.
     * Width is the widest line, rounded up. Height is one full line (bottom minus top) plus
     * descent minus ascent for each further line, so three lines with a line height of 40 and
     * spacing of 37 give 40 + 37 + 37 = 114. A null view gives 0 by 0.
     */
    private fun measureView(view: TextView?, text: String) {
        if (view == null) {
            textWidth = 0
            textHeight = 0
            return
        }
        val lines = (if (text.isNotEmpty()) text else view.text.toString()).split("\n")
        LogWriter.writeTagged("calculationWH") { "size: ${lines.size}" }
        val lineSpacing = view.paint.fontMetrics.descent - view.paint.fontMetrics.ascent
        textHeight = (view.paint.fontMetrics.bottom - view.paint.fontMetrics.top).toInt()
        var maxWidth = 0
        for (i in lines.indices) {
            val width = ceil(view.paint.measureText(lines[i])).toInt()
            if (width > maxWidth) maxWidth = width
            if (i > 0) textHeight += lineSpacing.toInt()
        }
        textWidth = maxWidth
    }

    /**
     * Synchronized because measurePaint is shared and setTracks calls this from a background
     * thread. The bitmap is track.width by track.height, so both must be positive before the call,
     * since Bitmap.createBitmap rejects zero sizes.
     */
    @Synchronized
    private fun renderTrack(track: TextTrack): Bitmap {
        val bitmap = Bitmap.createBitmap(track.width, track.height, Bitmap.Config.ARGB_4444)
        measurePaint.textSize = track.textSize
        measurePaint.typeface = TypefaceCacheUtils.mInstance.getTypeface(track.url)
        measurePaint.color = track.textColor
        // Transparency from 0 to 1 is scaled to the paint's 0 to 255 alpha, so 0.5 gives 127.
        measurePaint.alpha = (track.textTransparency * 255f).toInt()
        val canvas = Canvas(bitmap)

        // The layout width is the track width, so lines wrap where the bitmap ends.
        val staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StaticLayout.Builder.obtain(track.textContent, 0, track.textContent.length, measurePaint, track.width).build()
        } else {
            @Suppress("DEPRECATION")
            StaticLayout(track.textContent, measurePaint, track.width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
        }

        staticLayout.draw(canvas)
        return bitmap
    }

    /**
     * Lets the owner react to the selected track's transparency when it is selected, and to a
     * request to edit its text.
     */
    interface TrackListener {
        fun onTransparencyChanged(alpha: Float)
        fun onTextChanged(uuid: String, content: String)
    }

    /**
     * The live text view and selection frame of one track.
     */
    class TextTrackViews(var textView: TextView, var selectView: SelectView)

    companion object {
        /**
         * Copies font, colour, text, alpha, pixel size and rotation from a track onto a text view;
         * sizes are in pixels, hence COMPLEX_UNIT_PX.
         */
        private fun applyTrackStyle(view: TextView, track: TextTrack) {
            val typeface = TypefaceCacheUtils.mInstance.getTypeface(track.url)
            view.typeface = typeface
            view.setTextColor(track.textColor)
            view.text = track.textContent
            view.alpha = track.textTransparency
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, track.textSize)
            view.rotation = track.textRotateAngle
        }
    }
}
