/*
 * Connects a time ruler scroller to the edit scroller. At construction it registers itself as the
 * edit scroller's callback for position, save, audio, amplitude and video events, and starts the
 * CmdTaskQueue singleton. Edit events are forwarded to listeners that are set afterwards, and each
 * forward is dropped while its listener is null. Thumbnail and waveform requests go to
 * ThumbsHelper, whose results return through onProgress and onDrawableReady and are pushed back
 * into the edit scroller. Each saved edit becomes an OpModule holding a JSON snapshot of the
 * tracks, and handleOperationResult parses such stored JSON back and picks the edit-scroller
 * updates by command type.
 */
package com.jalnerel.onecut.home.view

import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.home.utils.BitmapCacheUtils
import com.jalnerel.onecut.home.utils.JsonUtils
import com.jalnerel.onecut.home.view.listener.AudioTrackChangeListener
import com.jalnerel.onecut.home.view.listener.OnSaveOperatingDataListener
import com.jalnerel.onecut.home.view.listener.OnSelectChangeListener
import com.jalnerel.onecut.home.view.listener.OnTransitionListener
import com.jalnerel.onecut.home.view.listener.OnVideoListener
import com.jalnerel.onecut.home.view.listener.OperatingDataListener
import com.jalnerel.onecut.home.view.listener.RedoUndoListener
import com.jalnerel.onecut.home.view.listener.SoundAmplitudeListener
import com.jalnerel.onecut.home.view.information.TotalInformation
import com.jalnerel.onecut.home.view.information.TotalTrack
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.timer.CustomTimeScroller
import com.jalnerel.onecut.nativelib.media.MediaController
import com.jalnerel.onecut.utils.database.module.OpDbModule
import com.jalnerel.onecut.utils.database.module.OpModule
import com.jalnerel.onecut.utils.tumb.bean.ThumbFrame
import com.jalnerel.onecut.utils.tumb.helper.thumbs.ThumbsHelper
import com.jalnerel.onecut.utils.tumb.exec.CmdTaskQueue
import com.jalnerel.onecut.utils.tumb.exec.CmdValue

class HomeViewController(
        private val timeScroller: CustomTimeScroller,
        val editScroller: CustomEditScroller,
        onSelectChangeListener: OnSelectChangeListener,
        transitionListener: OnTransitionListener
) : CustomEditScroller.PositionListener, OnSaveOperatingDataListener, AudioTrackChangeListener, SoundAmplitudeListener, OnVideoListener, ThumbsHelper.Listener {
    /**
     * Built with this controller as its listener during property initialisation, so it exists
     * before the init block runs.
     */
    var thumbnailLoader: ThumbsHelper = ThumbsHelper(this)
    /**
     * Assigned only by handleOperationResult, so reading it before a matching undo or redo throws
     * UninitializedPropertyAccessException.
     */
    lateinit var totalInformation: TotalInformation
    private lateinit var totalTrack: TotalTrack
    private var audioTrackListener: AudioTrackChangeListener? = null
    private var videoChangeListener: OnVideoListener? = null
    private var operatingDataListener: OperatingDataListener? = null
    private var redoUndoListener: RedoUndoListener? = null

    init {
        editScroller.setOnTransitionChangeListener(transitionListener)
        editScroller.setOnAudioTrackChangeListener(this)
        editScroller.setScrollerCallback(this)
        editScroller.setOnSoundAmplitudeListener(this)
        editScroller.setOnVideoChangeListener(this)
        timeScroller.setScrollerLayout(timeScroller)
        editScroller.setVideoEditScroller(editScroller)
        editScroller.setOnSaveOperatingDataListener(this)
        editScroller.setOnSelectChangeListener(onSelectChangeListener)
        // Runs on every construction of a controller, not once per process.
        CmdTaskQueue.INSTANCE.start()
    }

    /**
     * Each setter keeps a single listener and replaces any earlier one.
     */
    fun setOnAudioTrackChangeListener(audio: AudioTrackChangeListener) {
        audioTrackListener = audio
    }

    fun setOnVideoChangeListener(listener: OnVideoListener) {
        videoChangeListener = listener
    }

    fun setOnOperatingDataChangeListener(listener: OperatingDataListener) {
        operatingDataListener = listener
    }

    fun setOnRedoOrUndoListener(redoUndoListener: RedoUndoListener) {
        this.redoUndoListener = redoUndoListener
    }

    fun updateMediaTracks(durationMs: LongArray?, videoTracks: List<MediaController.VideoTrack>?, audioTacks: List<MediaController.AudioTrack>?, pictureTacks: List<MediaController.PictureTrack>?, txtTracks: List<MediaController.TextTrack>?, type: Int, flag: Boolean) {
        when (type) {
            0 -> {
                LogWriter.writeTagged("setMediaController")
                // A main video is accepted only when flag is true and at least two durations are
                // given with the first above 0. For example, [0, 500] is dropped with no error.
                if (flag && durationMs != null && videoTracks != null && durationMs.size >= 2 && durationMs[0] > 0) {
                    editScroller.setVideoDuration(durationMs, videoTracks, flag)
                }
            }

            // All three secondary lists pass through together with the type. Types other than 0,
            // 2, 3 and 4 are ignored.
            2, 3, 4 -> editScroller.addSecondaryTrack(audioTacks, pictureTacks, txtTracks, type, flag)
        }
    }

    override fun onSaveOperatingData(uuid: String, opType: Int) {
        LogWriter.writeTagged("youJson")
        // Saves from the edit scroller always use filterType 0.
        buildAndSendOperation(uuid, opType, 0)
    }

    override fun onFramesReady(frames: ArrayList<ThumbFrame>, cmdValue: CmdValue) {
        StringBuilder("getThumbs  size: ").append(frames.size).append(" startTime: ").append(cmdValue.startTime).append(" duration: ").append(cmdValue.duration).append(" uuid: ").append(cmdValue.uuid)
        // Only a tag is logged; the frames are not stored or passed on here.
        LogWriter.writeTagged("you555")
    }

    override fun onProgress(uuid: String, videoIndex: Int, thumbPath: String) {
        val mainTrack = editScroller.mainTrack
        if (mainTrack != null) {
            try {
                // The cache key is the uuid followed by the index as text, so "abc" and 3 give
                // "abc3". The decoded bitmap and the file path share that key.
                BitmapCacheUtils.putBitmap((uuid + videoIndex).toString(), BitmapFactory.decodeFile(thumbPath))
                BitmapCacheUtils.putString((uuid + videoIndex).toString(), thumbPath)
                // Posted to the main track's handler so that the redraw runs on that view's thread
                // after caching.
                mainTrack.handler.post(MainTrackView.PositionRunnable(mainTrack))
            } catch (e: Exception) {
                // Any failure while decoding or caching is printed and dropped, and no redraw is
                // posted.
                e.printStackTrace()
            }
            return
        }
    }

    override fun onDrawableReady(drawable: Drawable?, cmdValue: CmdValue?) {
        if (drawable == null || cmdValue == null) return
        "onWavesGet ++++++++++++++++ uuid: " + cmdValue.uuid + " mediaType: " + cmdValue.mediaType
        LogWriter.writeTagged("Amplitude")
        // Throws if the uuid is null. mediaType 0 is passed on as true and any other value as
        // false.
        editScroller.setTrackAmplitude(drawable, cmdValue.uuid!!, cmdValue.mediaType == 0)
    }

    override fun notifyVideoTrimmed(start: Float, duration: Float, uuid: String, flag: Boolean) {
        if (videoChangeListener != null) {
            videoChangeListener!!.notifyVideoTrimmed(start, duration, uuid, flag)
        }
    }

    override fun notifyVideoMoved(fromIndex: Int, toIndex: Int) {
        if (videoChangeListener != null) {
            videoChangeListener!!.notifyVideoMoved(fromIndex, toIndex)
        }
    }

    override fun notifyVideoCrop(isCrop: Float, isRotate: Float, isFlip: Float, mFlip: Float) {
        if (videoChangeListener != null) {
            videoChangeListener!!.notifyVideoCrop(isCrop, isRotate, isFlip, mFlip)
        }
    }

    override fun onPositionChanged(positionValue: Int) {
        // Keeps the ruler's x in step with the edit scroller; y stays 0.
        timeScroller.scrollTo(positionValue, 0)
    }

    override fun generateWaveform(path: String, width: Int, height: Int, uuid: String, isVideo: Boolean) {
        "uuid: " + uuid + " isVideoOrAudio: " + isVideo
        LogWriter.writeTagged("Amplitude")
        // A video uses 0.5f and 0; audio uses 0.2f and 1.
        thumbnailLoader.getWaveform(path, width, height, if (isVideo) 0.5f else 0.2f, if (!isVideo) 1 else 0, uuid)
    }

    override fun requestThumbnail(path: String, durationSec: Long, uuid: String) {
        // A path with no recorded directory maps to an empty string and is decoded; otherwise the
        // track scroll is only realigned.
        val value = ThumbsHelper.urlToDir[path].orEmpty()
        if (value.isNotEmpty()) {
            editScroller.alignTrackScroll()
        } else {
            "stopTime: $durationSec"
            LogWriter.writeTagged("loading")
            thumbnailLoader.getThumbs(path, durationSec, uuid)
        }
    }

    override fun updateTotalWidth(totalWidth: Int, zoomProportion: Int, fromMain: Boolean) {
        var adjustedWidth = 0
        var width = totalWidth
        // Width is the larger of totalWidth and the other track's width, then clamped to at least
        // 0.
        width = if (fromMain) {
            // A missing secondary track counts as width 0.
            val audioWidth: Int = editScroller.secondaryTrack?.videoPositionLayoutWidth ?: 0
            if (audioWidth >= width) audioWidth else width
        } else {
            val videoWidth: Int = editScroller.mainTrackWidth
            if (videoWidth >= width) videoWidth else width
        }
        if (width < 0) {
            width = 0
        }
        "width: $width"
        LogWriter.writeTagged("setTotalWidth")
        val timerView = timeScroller.timerView
        timerView.zoomProportion = zoomProportion
        if (width <= 0) {
            timerView.layoutParams.width = 0
            timerView.layoutParams.height = timerView.textHeight
        } else {
            // Round the width up so the timeline ends on a whole tick
            val mb = ((width * zoomProportion + timerView.measuredTextWidth) / timerView.mTicks).toInt() % zoomProportion
            adjustedWidth = if (mb == 0) {
                width + timerView.measuredTextWidth
            } else {
                ((zoomProportion - mb) * timerView.mTicks / zoomProportion + width + timerView.measuredTextWidth).toInt()
            }
            // The padding widens only the layout, not the width used for totalDuration below.
            timerView.layoutParams.width = adjustedWidth + timerView.padding
            timerView.layoutParams.height = timerView.textHeight
        }
        timerView.requestLayout()
        // With the example above, ((1140 - 40) * 10 + 40) / 100 gives 110. For width 0,
        // adjustedWidth stays 0, the result is negative, and it is clamped to 0.
        timerView.totalDuration = (((adjustedWidth - timerView.measuredTextWidth) * zoomProportion + timerView.measuredTextWidth) / timerView.mTicks).toLong().coerceAtLeast(0L)
        // Re-applies the current position so the ruler's scroll matches the new width.
        timerView.updateScroll(timerView.mPosition)
    }

    fun setTrackVolume(volume: Float, trackType: Int, save: Boolean) {
        // Passes the volume straight to the edit scroller.
        editScroller.setTrackVolume(volume, trackType, save)
    }

    fun setTrackFadeIn(seconds: Float, trackType: Int, save: Boolean) {
        // Passes the fade-in time straight to the edit scroller.
        editScroller.setTrackFadeIn(seconds, trackType, save)
    }

    fun setTrackFadeOut(seconds: Float, trackType: Int, save: Boolean) {
        // Passes the fade-out time straight to the edit scroller.
        editScroller.setTrackFadeOut(seconds, trackType, save)
    }

    override fun notifyAudioTrackChanged(offset: Float, start: Float, duration: Float, uuid: String, trackType: Int, fadeChange: Boolean) {
        if (audioTrackListener != null) {
            audioTrackListener!!.notifyAudioTrackChanged(offset, start, duration, uuid, trackType, fadeChange)
        }
    }

    fun setSelectionRange(start: Long, end: Long) {
        // The selected range is handed to animateTime unchanged.
        editScroller.animateTime(start, end)
    }

    fun copySelectedSecondaryTrack(videoUUID: String) {
        // Copying adds a secondary track for the given uuid.
        editScroller.addSecondaryTrack(videoUUID)
    }

    fun cutSelectedSecondaryTrack(videoUUID: String) {
        editScroller.cutSecondaryTrack(videoUUID)
    }

    fun buildAndSendOperation(uuid: String, opType: Int, filterType: Int = 0) {
        val op = OpModule()
        op.opType = opType
        op.trackUUID = uuid
        op.filterType = filterType
        // The snapshot is the edit scroller's current video and secondary track information plus
        // the zoom proportion, taken when the method is called.
        op.totalInformation = (JsonUtils.toInformationJson(editScroller.getVideoInformations(),
                editScroller.getSecondaryTrackInformations(), editScroller.getZoomProportion()))
        // The OpModule is still built when no listener is set, and is then discarded.
        if (operatingDataListener != null) {
            operatingDataListener!!.onOperatingData(op)
        }
    }

    // Restores the saved track state of an undone or redone operation
    fun handleOperationResult(cmdType: Int, uuid: String, filterType: Int, data: OpDbModule?, flag: Boolean) {
        "uuid: $uuid cmdType: $cmdType  totalInformation: ${data?.totalInformation}"
        LogWriter.writeTagged("cancel")
        // Null data restores nothing and notifies nobody. Every branch below throws if the stored
        // JSON it parses is null.
        if (data != null) {
            when (cmdType) {
                // These types refresh only the main track from the stored information.
                6, 8, 16, 17, 19, 21, 23, 34, 35, 36 -> {
                    totalInformation = JsonUtils.fromJson(data.totalInformation!!, TotalInformation::class.java)
                    editScroller.updateMainTrack(uuid, cmdType, totalInformation)
                    totalTrack = JsonUtils.fromJson(data.totalTrackData!!, TotalTrack::class.java)
                    if (redoUndoListener != null) {
                        redoUndoListener!!.onRedoUndo(cmdType, uuid, filterType, totalTrack, flag)
                    }
                    return
                }

                // Type 69 applies the whole stored information first, then updates the main track,
                // then passes the track event on.
                69 -> {
                    totalInformation = JsonUtils.fromJson(data.totalInformation!!, TotalInformation::class.java)
                    editScroller.applyTotalInformation(totalInformation)
                    editScroller.updateMainTrack(uuid, cmdType, totalInformation)
                    editScroller.handleTrackEvent(uuid, cmdType, totalInformation)
                    totalTrack = JsonUtils.fromJson(data.totalTrackData!!, TotalTrack::class.java)
                    if (redoUndoListener != null) {
                        redoUndoListener!!.onRedoUndo(cmdType, uuid, filterType, totalTrack, flag)
                    }
                    return
                }

                // These types pass only the track event to the edit scroller.
                4, 67, 7, 9, 18, 20, 22, 25, 32, 33, 38, 39, 40, 41, 48, 49, 51, 52, 53, 54, 55, 56 -> {
                    totalInformation = JsonUtils.fromJson(data.totalInformation!!, TotalInformation::class.java)
                    editScroller.handleTrackEvent(uuid, cmdType, totalInformation)
                    totalTrack = JsonUtils.fromJson(data.totalTrackData!!, TotalTrack::class.java)
                    if (redoUndoListener != null) {
                        redoUndoListener!!.onRedoUndo(cmdType, uuid, filterType, totalTrack, flag)
                    }
                    return
                }

                // Type 24 applies the stored information only. It neither updates the
                // totalInformation field nor notifies the redo/undo listener.
                24 -> {
                    editScroller.applyTotalInformation(JsonUtils.fromJson(data.totalInformation!!, TotalInformation::class.java))
                    return
                }
            }
            // Any other type skips the stored track information and only parses the track data for
            // the listener.
            totalTrack = JsonUtils.fromJson(data.totalTrackData!!, TotalTrack::class.java)
            if (redoUndoListener != null) {
                redoUndoListener!!.onRedoUndo(cmdType, uuid, filterType, totalTrack, flag)
            }
        }
    }
}
