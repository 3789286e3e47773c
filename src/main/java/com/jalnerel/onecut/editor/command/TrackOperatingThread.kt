/*
 * Runs edit commands for a track timeline on a dedicated worker thread and reports their results
 * back on the thread that built it. Callers hand EditCommand objects to enqueue, which puts them
 * in a bounded queue. run blocks on that queue, picks an action by the command's type and calls
 * the MediaController, then empties the command's lists, recycles its bitmap and resets its path
 * and value. Updated track lists are copied into a TrackBatch, parked in a second bounded queue
 * and announced by a Handler message; the Handler takes one batch per message and passes it to the
 * PlaybackListener. Playback positions and picture frames take the same Handler route without the
 * batch queue.
 */
package com.jalnerel.onecut.editor.command

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.editor.TrackEditor
import com.jalnerel.onecut.nativelib.media.MediaController
import java.util.ArrayList
import java.util.concurrent.LinkedBlockingQueue

/**
 * The Handler field uses the no-argument constructor, so it binds to the Looper of the thread
 * running this constructor. That thread must have a Looper, and every listener callback runs
 * there, not on this worker.
 */
class TrackOperatingThread(val mediaController: MediaController,
                           private val trackListener: TrackEditor.PlaybackListener): Thread() {
    /**
     * Loop guard for run. Clearing it alone stops the loop only after the current command; a
     * thread blocked in take also needs interrupt() to wake up and return.
     */
    var running = true
    /**
     * Holds at most 50 pending commands, which are handled strictly in the order they were
     * accepted.
     */
    val operationQueue: LinkedBlockingQueue<EditCommand> = LinkedBlockingQueue(50)
    /**
     * The command that run is working on, set only by run. The private helpers read their data
     * from it instead of from parameters.
     */
    private var currentOperation: EditCommand? = null
    private var pictureTrackListener: TrackEditor.PictureTrackListener? = null
    /**
     * Batches waiting for the Handler. Each is offered just before its message is sent, so the
     * Handler's FIFO messages and this queue's FIFO order stay paired one to one.
     */
    internal val batchQueue: LinkedBlockingQueue<TrackBatch> = LinkedBlockingQueue(50)
    /**
     * True from the moment a command is taken until the loop comes back to wait on the queue.
     */
    private var processing = false
    /**
     * Last duration read from the controller. Together with the two lists below, it is what
     * dispatchBatch copies, so a video refresh also carries the audio list cached by the last
     * audio refresh.
     */
    private var duration: LongArray? = null
    private var videoTracks: List<MediaController.VideoTrack>? = null
    private var audioTracks: List<MediaController.AudioTrack>? = null

    /**
     * Runs on the constructing thread's Looper and turns worker results into listener calls.
     */
    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MESSAGE_VIDEO_TRACKS -> {
                    // Takes the oldest batch rather than one tied to this message; if the queue is
                    // empty the message does nothing.
                    val batch = batchQueue.poll()
                    if (batch != null) {
                        // A batch without a duration gets no callback but is still cleared.
                        if (batch.duration != null) {
                            // Video updates always pass a null audio list and true for the fifth
                            // argument. The reset flag comes from the command that caused the
                            // update.
                            trackListener.onTracksChanged(
                                batch.duration!!,
                                batch.videoTracks,
                                null,
                                batch.resetVideo,
                                true,
                                batch.refresh
                            )
                        }
                        // Empties the same lists that were just handed to the listener, so a
                        // listener that keeps them must copy them during the call.
                        batch.clear()
                    }
                }
                MESSAGE_AUDIO_TRACKS -> {
                    val batch = batchQueue.poll()
                    if (batch != null) {
                        if (batch.duration != null) {
                            // Audio updates pass a null video list and false for both flag
                            // arguments, whatever the command carried.
                            trackListener.onTracksChanged(
                                batch.duration!!,
                                null,
                                batch.audioTracks,
                                false,
                                false,
                                batch.refresh
                            )
                        }
                        batch.clear()
                    }
                }
                // msg.obj holds the controller's current time, boxed as a Long by Message.obtain.
                MESSAGE_POSITION -> trackListener.onPositionChanged((msg.obj as Long))
                MESSAGE_READ_PICTURE -> {
                    val imageFrame = msg.obj as PictureInformation
                    // If no picture listener is set when the message arrives, the frame is
                    // dropped.
                    pictureTrackListener?.onPictureReady(
                        imageFrame.uuid,
                        imageFrame.frame
                    )
                }
            }
        }
    }

    /**
     * Only the Handler reads this listener, so a change applies from the next picture message it
     * handles.
     */
    fun setOnPictureTrackListener(listener: TrackEditor.PictureTrackListener?) {
        pictureTrackListener = listener
    }

    /**
     * Never blocks: returns false and drops the command when 50 commands are already waiting.
     * After running an accepted command, this thread clears its lists and recycles its bitmap.
     */
    fun enqueue(command: EditCommand): Boolean {
        return operationQueue.offer(command)
    }

    /**
     * Commands run one at a time, each to completion, before the next take. Only
     * InterruptedException is caught, so any other exception from the controller ends the loop and
     * this thread.
     */
    override fun run() {
        super.run()
        while (running) {
            try {
                processing = false
                // Blocks until a command arrives; an interrupt while waiting lands in the catch
                // below.
                currentOperation = operationQueue.take()
                processing = true
                when (currentOperation!!.type) {
                    EDIT_ADD_VIDEO_TRACK -> if (currentOperation != null) {
                        if (!currentOperation!!.videoTracks.isEmpty()) {
                            // Records whether the timeline had no video before this add, and the
                            // flag reaches the batch as resetVideo. Adding to an empty timeline
                            // gives true; adding to a timeline that already has video gives false.
                            currentOperation!!.flag = !mediaController.hasVideoTrack()
                            for (track in currentOperation!!.videoTracks) {
                                // Every track in the list is inserted at the same index taken from
                                // the command.
                                val trackId = mediaController.addVideoTrack(track, currentOperation!!.index)
                                // the message text is built but not passed to the log call
                                "trackId: $trackId url: ${track.getUrl()}" +
                                        " startTime: ${track.getTimeStart()} endTime: ${track.getTimeEnd()} position: ${currentOperation!!.index}"
                                LogWriter.writeTagged("addVideo")
                            }
                            // Only commands with append set publish a new video list. Without it
                            // the controller changes but the listener is not told.
                            if (currentOperation!!.append) {
                                refreshVideoTracks()
                            }
                        }
                    }
                    EDIT_DELETE_VIDEO_TRACK -> this.removeVideoTracks()
                    EDIT_SET_MAIN_VIDEO_TRACK -> setMainVideoTracks()
                    EDIT_DELETE_ALL_VIDEO_TRACK -> {
                        mediaController.removeAllVideoTrack()
                        // With replace set, the playback position is republished after the clear.
                        if (currentOperation!!.replace) {
                            handler.sendMessage(
                                Message.obtain(
                                    handler,
                                    MESSAGE_POSITION,
                                    mediaController.getCurrentTime()
                                )
                            )
                        }
                    }
                    EDIT_MODIFY_VIDEO_TRACK -> modifyVideoTracks()
                    EDIT_SELECT_AUDIO_FILTER -> if (currentOperation != null) {
                        // The trailing 0 on these audio calls becomes 1 in the background-music
                        // branches below, which is the only difference between the two sets.
                        mediaController.setAudioFilter(currentOperation!!.path, currentOperation!!.value, 0)
                    }
                    EDIT_SELECT_VIDEO_FILTER -> if (currentOperation != null) {
                        mediaController.setVideoFilter(currentOperation!!.path, currentOperation!!.value)
                    }
                    EDIT_SET_MAIN_VOLUME -> if (currentOperation != null) {
                        mediaController.setMainAudioTrackVolume(currentOperation!!.floatValue)
                    }
                    EDIT_SET_AUDIO_VOLUME -> if (currentOperation != null) {
                        mediaController.setAudioTrackVolume(currentOperation!!.path, currentOperation!!.floatValue, 0)
                    }
                    EDIT_SET_AUDIO_FADE_IN -> if (currentOperation != null) {
                        mediaController.setAudioTrackFadeInDuration(
                            currentOperation!!.path,
                            currentOperation!!.timestamp,
                            0
                        )
                    }
                    EDIT_SET_AUDIO_FADE_OUT -> if (currentOperation != null) {
                        mediaController.setAudioTrackFadeOutDuration(
                            currentOperation!!.path,
                            currentOperation!!.timestamp,
                            0
                        )
                    }
                    EDIT_PREVIEW_AUDIO_FILTER -> if (currentOperation != null) {
                        mediaController.onAudioFilterPreview(currentOperation!!.path, currentOperation!!.value)
                    }
                    EDIT_PREVIEW_VIDEO_FILTER -> if (currentOperation != null) {
                        mediaController.onVideoFilterPreview(currentOperation!!.path, currentOperation!!.value)
                    }
                    EDIT_SPLIT_VIDEO_TRACK -> if (currentOperation != null) {
                        if (!currentOperation!!.videoTracks.isEmpty()) {
                            // the message text is built but not passed to the log call
                            "trackId: " + mediaController.splitVideoTrack(currentOperation!!.videoTracks)
                            LogWriter.writeTagged("splitVideoTrack")
                        }
                    }
                    EDIT_ADD_AUDIO_TRACK -> this.addAudioTracks()
                    EDIT_DELETE_AUDIO_TRACK -> this.removeAudioTracks()
                    EDIT_DELETE_ALL_AUDIO_TRACK -> mediaController.removeAllAudioTrack()
                    EDIT_MODIFY_AUDIO_TRACK -> modifyAudioTracks()
                    EDIT_SELECT_BACKGROUND_MUSIC_FILTER -> if (currentOperation != null) {
                        mediaController.setAudioFilter(currentOperation!!.path, currentOperation!!.value, 1)
                    }
                    EDIT_SET_BACKGROUND_MUSIC_VOLUME -> if (currentOperation != null) {
                        mediaController.setAudioTrackVolume(currentOperation!!.path, currentOperation!!.floatValue, 1)
                    }
                    EDIT_SET_BACKGROUND_MUSIC_FADE_IN -> if (currentOperation != null) {
                        mediaController.setAudioTrackFadeInDuration(
                            currentOperation!!.path,
                            currentOperation!!.timestamp,
                            1
                        )
                    }
                    EDIT_SET_BACKGROUND_MUSIC_FADE_OUT -> if (currentOperation != null) {
                        mediaController.setAudioTrackFadeOutDuration(
                            currentOperation!!.path,
                            currentOperation!!.timestamp,
                            1
                        )
                    }
                    EDIT_PREVIEW_BACKGROUND_MUSIC_FILTER -> if (currentOperation != null) {
                        // Background-music preview uses the same two-argument call as the audio
                        // preview, with no 0 or 1 argument.
                        mediaController.onAudioFilterPreview(currentOperation!!.path, currentOperation!!.value)
                    }
                    EDIT_ADD_IMAGE_TRACK -> this.addImageTracks()
                    EDIT_DELETE_IMAGE_TRACK -> this.removeImageTracks()
                    EDIT_MOVE_IMAGE_TRACK_TO_TOP -> if (currentOperation != null) {
                        mediaController.moveImageTrackToTop(currentOperation!!.path)
                    }
                    EDIT_MODIFY_PICTURE_TRACK -> modifyPictureTrackAttributes()
                    EDIT_SELECT_IMAGE_FILTER -> if (currentOperation != null) {
                        mediaController.setImageFilter(currentOperation!!.path, currentOperation!!.value)
                        // With replace set, the filtered frame of the image track named by path is
                        // read back and posted for the picture listener.
                        if (currentOperation!!.replace) {
                            sendPictureFrame(currentOperation!!.path)
                        }
                    }
                    EDIT_SHOW_HIDE_IMAGE_TRACK -> if (currentOperation != null) {
                        mediaController.setImageTrackEnable(currentOperation!!.path, currentOperation!!.enabled)
                    }
                    EDIT_ADD_TEXT_TRACK -> addTextTracks()
                    EDIT_DELETE_TEXT_TRACK -> removeTextTracks()
                    // Text tracks are moved, shown, hidden, removed and modified through the
                    // controller's image-track calls, using the text track's uuid or path.
                    EDIT_MOVE_TEXT_TRACK_TO_TOP -> if (currentOperation != null) {
                        mediaController.moveImageTrackToTop(currentOperation!!.path)
                    }
                    EDIT_MODIFY_TEXT_TRACK -> modifyTextTracks()
                    EDIT_SHOW_HIDE_TEXT_TRACK -> if (currentOperation != null) {
                        mediaController.setImageTrackEnable(currentOperation!!.path, currentOperation!!.enabled)
                    }
                    EDIT_CHANGE_VIDEO_POSITION -> if (currentOperation != null) {
                        // path names the video, index and extra are passed through unchanged, and
                        // the trailing 0 is fixed for this command.
                        mediaController.modifyVideoPosition(
                            currentOperation!!.path,
                            currentOperation!!.index, currentOperation!!.extra, 0
                        )
                    }
                    EDIT_ROTATE_VIDEO_TRACK -> if (currentOperation != null) {
                        mediaController.setVideoRotate(currentOperation!!.path, currentOperation!!.intValue)
                    }
                }
                // Cleanup runs after every handled command whatever its type, so a command's lists
                // and bitmap must not be relied on after enqueue.
                if (currentOperation != null) {
                    currentOperation!!.videoTracks.clear()
                    currentOperation!!.audioTracks.clear()
                    currentOperation!!.pictureTracks.clear()
                    currentOperation!!.textTracks.clear()
                    if (currentOperation!!.bitmap != null) {
                        // The bitmap is recycled but the reference is kept. Anything given this
                        // bitmap during the command, such as addTextTrack, must be done with it by
                        // now.
                        currentOperation!!.bitmap!!.recycle()
                    }
                    currentOperation!!.path = ""
                    currentOperation!!.value = ""
                }
            } catch (e: InterruptedException) {
                // An interrupt while running is still true is swallowed, and the loop waits for
                // the next command. Only when running is false does run restore the interrupt
                // status and return.
                if (!running) {
                    interrupt()
                    return
                }
            }
        }
    }

    /**
     * Removes by the uuid of each listed track, or by path when the list is empty, passing the
     * command's loop flag each time. It never publishes a new track list.
     */
    private fun removeVideoTracks() {
        if (currentOperation != null) {
            if (!currentOperation!!.videoTracks.isEmpty()) {
                for (track in currentOperation!!.videoTracks) {
                    mediaController.removeVideoTrack(track.getUuid(), currentOperation!!.loop)
                }
            } else {
                mediaController.removeVideoTrack(currentOperation!!.path, currentOperation!!.loop)
            }
            // With replace set, the playback position read after the removal is republished.
            if (currentOperation!!.replace) {
                handler.sendMessage(
                    Message.obtain(
                        handler,
                        MESSAGE_POSITION,
                        mediaController.getCurrentTime()
                    )
                )
            }
        }
    }

    /**
     * Each listed track is passed to setMainTrack in list order. With append set, the updated
     * video list is published as after an add.
     */
    private fun setMainVideoTracks() {
        if (currentOperation != null) {
            if (!currentOperation!!.videoTracks.isEmpty()) {
                for (track in currentOperation!!.videoTracks) {
                    mediaController.setMainTrack(track)
                }
                if (currentOperation!!.append) {
                    refreshVideoTracks()
                }
            }
        }
    }

    /**
     * Pushes each listed track's start, end and overlay values to the controller by uuid. An empty
     * list does nothing, and no update is published.
     */
    private fun modifyVideoTracks() {
        if (currentOperation != null) {
            for (track in currentOperation!!.videoTracks) {
                mediaController.modifyVideoTrackAttribute(
                    track.getUuid(),
                    track.getTimeStart(),
                    track.getTimeEnd(),
                    track.getOverlayDuration(),
                    track.getOverlayIndex()
                )
            }
        }
    }

    /**
     * Reads duration and list after the controller has applied the command, then hands them to
     * dispatchBatch under the video message.
     */
    private fun refreshVideoTracks() {
        duration = mediaController.getDuration()
        videoTracks = mediaController.getVideoTrackList()
        dispatchBatch(MESSAGE_VIDEO_TRACKS)
    }

    /**
     * Audio counterpart of the add-video branch: the list is published only when append is set,
     * and the audio message never carries a reset flag.
     */
    private fun addAudioTracks() {
        if (currentOperation != null) {
            if (!currentOperation!!.audioTracks.isEmpty()) {
                for (track in currentOperation!!.audioTracks) {
                    mediaController.addAudioTrack(track)
                }
                if (currentOperation!!.append) {
                    duration = mediaController.getDuration()
                    audioTracks = mediaController.getAudioTrackList()
                    dispatchBatch(MESSAGE_AUDIO_TRACKS)
                }
            }
        }
    }

    /**
     * Same rule as video removal: uuids from the list, otherwise path, with no update published.
     */
    private fun removeAudioTracks() {
        if (currentOperation != null) {
            if (!currentOperation!!.audioTracks.isEmpty()) {
                for (track in currentOperation!!.audioTracks) {
                    mediaController.removeAudioTrack(track.getUuid())
                }
            } else {
                mediaController.removeAudioTrack(currentOperation!!.path)
            }
        }
        // the message text is built but not passed to the log call
        "size: " + mediaController.getAudioTrackList()
        LogWriter.writeTagged("deleteAudioTrack")
    }

    /**
     * Sends the offset, start and end of each listed audio track by uuid.
     */
    private fun modifyAudioTracks() {
        if (currentOperation != null) {
            for (track in currentOperation!!.audioTracks) {
                mediaController.modifyAudioTrackAttribute(
                    track.getUuid(),
                    track.getTimeOffset(), track.getTimeStart(), track.getTimeEnd()
                )
            }
        }
    }

    /**
     * With replace set, one picture message is posted per added track, each carrying the frame
     * read right after that track was added.
     */
    private fun addImageTracks() {
        if (currentOperation != null) {
            for (track in currentOperation!!.pictureTracks) {
                mediaController.addImageTrack(track)
                if (currentOperation!!.replace) {
                    sendPictureFrame(track.getUuid())
                }
            }
        }
    }

    /**
     * Uses uuids from the picture list when it has any, otherwise path.
     */
    private fun removeImageTracks() {
        if (currentOperation != null) {
            if (!currentOperation!!.pictureTracks.isEmpty()) {
                for (track in currentOperation!!.pictureTracks) {
                    mediaController.removeImageTrack(track.getUuid())
                }
            } else {
                mediaController.removeImageTrack(currentOperation!!.path)
            }
        }
    }

    /**
     * Sends the timing, position, size and rotation of each listed picture track by uuid.
     */
    private fun modifyPictureTrackAttributes() {
        if (currentOperation != null) {
            for (track in currentOperation!!.pictureTracks) {
                // the message text is built but not passed to the log call
                "pictureX: " + track.getPictureX() +
                        " pictureY: " + track.getPictureY() +
                        " pictureWidth: " + track.getPictureWidth() +
                        " pictureHeight: " + track.getPictureHeight() +
                        " pictureRotateAngle: " + track.getPictureRotateAngle()
                LogWriter.writeTagged("setPictureTrackAttribute")
                mediaController.modifyImageTrackAttribute(
                    track.getUuid(),
                    track.getTimeStart(), track.getTimeEnd(), track.getPictureX(), track.getPictureY(),
                    track.getPictureWidth(), track.getPictureHeight(),
                    track.getPictureRotateAngle()
                )
            }
        }
    }

    /**
     * Reads the frame on this worker thread and hands it to the Handler, so the listener receives
     * it on the Handler's thread.
     */
    private fun sendPictureFrame(uuid: String) {
        val info = PictureInformation()
        info.uuid = uuid
        info.frame = mediaController.getCurrentImageFrame(uuid)
        handler.sendMessage(Message.obtain(handler, MESSAGE_READ_PICTURE, info))
    }

    /**
     * Every text track in the list gets the command's bitmap and enabled flag.
     */
    private fun addTextTracks() {
        if (currentOperation != null) {
            for (track in currentOperation!!.textTracks) {
                mediaController.addTextTrack(track, currentOperation!!.bitmap, currentOperation!!.enabled)
            }
        }
    }

    /**
     * Text tracks are removed with removeImageTrack, by uuid from the list or by path when the
     * list is empty.
     */
    private fun removeTextTracks() {
        if (currentOperation != null) {
            if (!currentOperation!!.textTracks.isEmpty()) {
                for (track in currentOperation!!.textTracks) {
                    mediaController.removeImageTrack(track.getUuid())
                }
            } else {
                mediaController.removeImageTrack(currentOperation!!.path)
            }
        }
    }

    /**
     * Text position, size and rotation are sent through the image-track attribute call.
     */
    private fun modifyTextTracks() {
        if (currentOperation != null) {
            for (track in currentOperation!!.textTracks) {
                mediaController.modifyImageTrackAttribute(
                    track.getUuid(), track.getTimeStart(),
                    track.getTimeEnd(), track.getTextX(), track.getTextY(),
                    track.getWidth(), track.getHeight(), track.getTextRotateAngle()
                )
            }
        }
    }

    /**
     * addAll copies references into fresh lists owned by the batch, so the Handler's later clear
     * does not touch the cached lists. The track objects themselves are shared.
     */
    private fun dispatchBatch(what: Int) {
        val batch = TrackBatch()
        batch.duration = duration
        if (videoTracks != null) {
            batch.videoTracks.addAll(videoTracks!!)
        }
        if (audioTracks != null) {
            batch.audioTracks.addAll(audioTracks!!)
        }
        if (currentOperation != null) {
            // The flags come from the command being run, so each batch reflects the command that
            // triggered it.
            batch.resetVideo = currentOperation!!.flag
            batch.refresh = currentOperation!!.append
        }
        // When 50 batches are already waiting, offer fails and no message is sent. That update is
        // lost, but the queue and the messages stay paired.
        if (batchQueue.offer(batch)) {
            handler.sendMessage(Message.obtain(handler, what))
        }
    }

    /**
     * One update for the listener, filled on the worker and emptied on the Handler thread after
     * delivery.
     */
    internal inner class TrackBatch {
        var duration: LongArray? = null
        var videoTracks: MutableList<MediaController.VideoTrack> = ArrayList()
        var audioTracks: MutableList<MediaController.AudioTrack> = ArrayList()
        var resetVideo: Boolean = false
        var refresh = false

        /**
         * Leaves resetVideo and refresh as they were; they matter only while duration is non-null.
         */
        fun clear() {
            duration = null
            videoTracks.clear()
            audioTracks.clear()
        }
    }

    /**
     * Carries one frame and its track uuid from the worker to the Handler.
     */
    internal inner class PictureInformation {
        var frame: Bitmap? = null
        var uuid: String = ""
    }

    /**
     * EDIT codes are the values of EditCommand.type that run switches on. A type outside 0 to 35
     * matches no branch and only gets the cleanup.
     */
    companion object {
        const val EDIT_ADD_VIDEO_TRACK: Int = 0
        const val EDIT_DELETE_VIDEO_TRACK: Int = 1
        const val EDIT_SET_MAIN_VIDEO_TRACK: Int = 2
        const val EDIT_DELETE_ALL_VIDEO_TRACK: Int = 3
        const val EDIT_MODIFY_VIDEO_TRACK: Int =4
        const val EDIT_SELECT_AUDIO_FILTER: Int =5
        const val EDIT_SELECT_VIDEO_FILTER: Int =6
        const val EDIT_SET_MAIN_VOLUME: Int =7
        const val EDIT_SET_AUDIO_VOLUME: Int =8
        const val EDIT_SET_AUDIO_FADE_IN: Int =9
        const val EDIT_SET_AUDIO_FADE_OUT: Int =10
        const val EDIT_PREVIEW_AUDIO_FILTER: Int =11
        const val EDIT_PREVIEW_VIDEO_FILTER: Int =12
        const val EDIT_SPLIT_VIDEO_TRACK: Int =13
        const val EDIT_ADD_AUDIO_TRACK: Int =14
        const val EDIT_DELETE_AUDIO_TRACK: Int =15
        const val EDIT_DELETE_ALL_AUDIO_TRACK: Int=16
        const val EDIT_MODIFY_AUDIO_TRACK: Int=17
        const val EDIT_SELECT_BACKGROUND_MUSIC_FILTER: Int=18
        const val EDIT_SET_BACKGROUND_MUSIC_VOLUME: Int=19
        const val EDIT_SET_BACKGROUND_MUSIC_FADE_IN: Int=20
        const val EDIT_SET_BACKGROUND_MUSIC_FADE_OUT: Int=21
        const val EDIT_PREVIEW_BACKGROUND_MUSIC_FILTER: Int=22
        const val EDIT_ADD_IMAGE_TRACK: Int=23
        const val EDIT_DELETE_IMAGE_TRACK: Int=24
        const val EDIT_MOVE_IMAGE_TRACK_TO_TOP: Int=25
        const val EDIT_MODIFY_PICTURE_TRACK: Int=26
        const val EDIT_SELECT_IMAGE_FILTER: Int=27
        const val EDIT_SHOW_HIDE_IMAGE_TRACK: Int=28
        const val EDIT_ADD_TEXT_TRACK: Int=29
        const val EDIT_DELETE_TEXT_TRACK: Int=30
        const val EDIT_MOVE_TEXT_TRACK_TO_TOP: Int=31
        const val EDIT_MODIFY_TEXT_TRACK: Int=32
        const val EDIT_SHOW_HIDE_TEXT_TRACK: Int=33
        const val EDIT_CHANGE_VIDEO_POSITION: Int=34
        const val EDIT_ROTATE_VIDEO_TRACK:Int=35
        /**
         * Message codes used only with this class's own Handler, so they may share values with the
         * EDIT codes.
         */
        private const val MESSAGE_VIDEO_TRACKS = 0
        private const val MESSAGE_AUDIO_TRACKS = 1
        private const val MESSAGE_POSITION = 2
        private const val MESSAGE_READ_PICTURE = 3
    }
}
