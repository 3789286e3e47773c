/*
 * Turns editing calls into queued work. Each method fills an EditCommand, or a SeekRequest for
 * seek, and hands it to one of two threads that are built and started in the constructor, then
 * returns whatever that enqueue returns. Input checks go no further than non-null tracks,
 * non-empty lists and strings, and non-negative seek positions; a failed check returns false and
 * queues nothing. EditCommand's fields carry different meanings per command type, so the field a
 * value lands in matters as much as the type constant. Playback events reach the listener only
 * through the executor, never from this class directly.
 */
package com.jalnerel.onecut.editor

import android.graphics.Bitmap
import com.jalnerel.onecut.editor.command.EditCommand
import com.jalnerel.onecut.editor.command.SeekRequest
import com.jalnerel.onecut.editor.command.SeekThread
import com.jalnerel.onecut.editor.command.TrackOperatingThread
import com.jalnerel.onecut.nativelib.media.MediaController

/**
 * Both threads get the same mediaController instance, and getDuration reads it directly on the
 * caller's thread.
 */
class TrackEditor(val mediaController: MediaController, listener: PlaybackListener) {
    /**
     * Receives every EditCommand and the playback listener; TrackEditor itself does not keep the
     * listener.
     */
    val executor = TrackOperatingThread(mediaController, listener)
    /**
     * Gets only the controller and no listener, so nothing here reports seek results.
     */
    val seekThread = SeekThread(mediaController)

    /**
     * These callbacks go to the executor at construction; the durations and track lists come from
     * whatever the executor passes, and the lists may be null.
     */
    interface PlaybackListener {
        fun onTracksChanged(
            durations: LongArray,
            videoTracks: List<MediaController.VideoTrack>?,
            audioTracks: List<MediaController.AudioTrack>?,
            begin: Boolean,
            end: Boolean,
            loop: Boolean
        )

        fun onPositionChanged(position: Long)
    }

    /**
     * Set or cleared through setOnPictureTrackListener; a null listener is forwarded unchanged.
     */
    interface PictureTrackListener {
        fun onPictureReady(key: String, bitmap: Bitmap?)
    }

    /**
     * Both threads start as soon as the editor is built, so commands can be enqueued right away;
     * nothing in this class stops them.
     */
    init {
        executor.start()
        seekThread.start()
    }

    fun setOnPictureTrackListener(l: PictureTrackListener?) {
        executor.setOnPictureTrackListener(l)
    }

    /**
     * Falls back to LongArray(1), a single 0, when the controller has no durations, so index 0 can
     * always be read; SeekThread treats the same first entry as the total length.
     */
    fun getDuration(): LongArray {
        return mediaController.duration ?: LongArray(1)
    }

    /**
     * Negative positions are refused before reaching the queue, and mode 1 makes SeekThread use
     * FLAG_EXACT. Because its enqueue clears the queue, seek(1000) followed quickly by seek(2000)
     * may leave only 2000 to run.
     */
    fun seek(position: Long): Boolean {
        if (position >= 0) {
            val request = SeekRequest()
            request.time = position
            request.mode = 1
            return seekThread.enqueue(request)
        }
        return false
    }

    fun removeAllVideoTracks(): Boolean {
        val command = EditCommand()
        command.type = TrackOperatingThread.EDIT_DELETE_ALL_VIDEO_TRACK
        return executor.enqueue(command)
    }

    fun removeVideoTrack(uuid: String, removeFile: Boolean): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_DELETE_VIDEO_TRACK
            // loop carries removeFile, and replace is always set.
            command.loop = removeFile
            command.path = uuid
            command.replace = true
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * separate travels in index and parts in append; for example, addVideoTrack(t, true, 2) queues
     * one track with index 2 and append true.
     */
    fun addVideoTrack(track: MediaController.VideoTrack?, parts: Boolean, separate: Int): Boolean {
        if (track != null) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_ADD_VIDEO_TRACK
            command.videoTracks.add(track)
            command.index = separate
            command.append = parts
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * Uses the same command type as addVideoTrack but leaves index at its default -1, with append
     * set to false.
     */
    fun addVideoTracks(tracks: ArrayList<MediaController.VideoTrack>?): Boolean {
        if (tracks != null && !tracks.isEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_ADD_VIDEO_TRACK
            command.append = false
            command.videoTracks.addAll(tracks)
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * uuid goes in path and the filter description in value; setAudioFilter and
     * setBackgroundMusicFilter fill the same two fields under their own types.
     */
    fun setVideoFilter(uuid: String, filterDesc: String): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_SELECT_VIDEO_FILTER
            command.path = uuid
            command.value = filterDesc
            return executor.enqueue(command)
        }
        return false
    }

    fun setAudioFilter(uuid: String, filterDesc: String): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_SELECT_AUDIO_FILTER
            command.path = uuid
            command.value = filterDesc
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * Same fields as setVideoFilter, plus replace = true.
     */
    fun setImageFilter(uuid: String, filterDesc: String): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_SELECT_IMAGE_FILTER
            command.path = uuid
            command.value = filterDesc
            command.replace = true
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * add becomes append, and replace is always true here.
     */
    fun addPictureTrack(track: MediaController.PictureTrack?, add: Boolean): Boolean {
        if (track != null) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_ADD_IMAGE_TRACK
            command.pictureTracks.add(track)
            command.append = add
            command.replace = true
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * !== null is an identity check, which for null behaves like != null.
     */
    fun updatePictureTrack(track: MediaController.PictureTrack?): Boolean {
        if (track !== null) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_MODIFY_PICTURE_TRACK
            command.pictureTracks.add(track)
            return executor.enqueue(command)
        }
        return false
    }

    fun moveVideoTrack(uuid: String, oldIndex: Int, newIndex: Int): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_CHANGE_VIDEO_POSITION
            command.path = uuid
            // oldIndex is carried in index and newIndex in extra.
            command.index = oldIndex
            command.extra = newIndex
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * angle goes into intValue unchanged, with no range check here.
     */
    fun setVideoRotation(uuid: String, angle: Int): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_ROTATE_VIDEO_TRACK
            command.intValue = angle
            command.path = uuid
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * volume is carried in floatValue, whose default in EditCommand is 1f; the value is not
     * range-checked here.
     */
    fun setAudioTrackVolume(uuid: String, volume: Float): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_SET_AUDIO_VOLUME
            command.path = uuid
            command.floatValue = volume
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * Guarded on path rather than uuid, but the string still lands in path, as in the uuid-based
     * methods.
     */
    fun setImageTrackEnabled(path: String, enabled: Boolean): Boolean {
        if (path.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_SHOW_HIDE_IMAGE_TRACK
            command.path = path
            // true shows the player's copy of the picture, false hides it.
            command.enabled = enabled
            return executor.enqueue(command)
        }
        return false
    }

    fun removePictureTrack(path: String): Boolean {
        if (path.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_DELETE_IMAGE_TRACK
            command.path = path
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * An empty path returns false; otherwise only type and path are set, as in removePictureTrack.
     */
    fun clearTextTrack(path: String): Boolean {
        if (path.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_DELETE_TEXT_TRACK
            command.path = path
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * The visibility flag travels in enabled, the same field setImageTrackEnabled uses.
     */
    fun setTextVisible(path: String, text: Boolean): Boolean {
        if (path.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_SHOW_HIDE_TEXT_TRACK
            command.path = path
            command.enabled = text
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * add becomes append; addAudioTracks uses the same type but leaves append false.
     */
    fun addAudioTrack(track: MediaController.AudioTrack?, add: Boolean): Boolean {
        if (track != null) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_ADD_AUDIO_TRACK
            command.audioTracks.add(track)
            command.append = add
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * Identifies the track by path only and leaves audioTracks empty; removeAudioTracks uses the
     * same type but fills audioTracks and leaves path empty.
     */
    fun removeAudioTrack(uuid: String): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_DELETE_AUDIO_TRACK
            command.path = uuid
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * Same shape as setAudioTrackVolume, told apart only by the command type.
     */
    fun setBackgroundMusicVolume(uuid: String, volume: Float): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_SET_BACKGROUND_MUSIC_VOLUME
            command.path = uuid
            command.floatValue = volume
            return executor.enqueue(command)
        }
        return false
    }

    fun removeAudioTracks(tracks: ArrayList<MediaController.AudioTrack>?): Boolean {
        if (tracks != null && !tracks.isEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_DELETE_AUDIO_TRACK
            command.audioTracks.addAll(tracks)
            return executor.enqueue(command)
        }
        return false
    }

    fun addAudioTracks(tracks: ArrayList<MediaController.AudioTrack>?): Boolean {
        if (tracks != null && !tracks.isEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_ADD_AUDIO_TRACK
            command.audioTracks.addAll(tracks)
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * Moves or trims an audio track: offset on the timeline, start and end inside the file (ms).
     */
    fun updateAudioTrackTime(uuid: String, offset: Long, start: Long, end: Long): Boolean {
        if (uuid.isNotEmpty()) {
            // A fresh AudioTrack carries just the uuid and the three times, passed on with no
            // ordering check between start and end.
            val track = MediaController.AudioTrack()
            track.setUuid(uuid)
            track.setTimeOffset(offset)
            track.setTimeStart(start)
            track.setTimeEnd(end)
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_MODIFY_AUDIO_TRACK
            command.audioTracks.add(track)
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * overlay becomes append and add becomes enabled, so here enabled does not carry visibility as
     * it does in setTextVisible; the bitmap is attached as given, possibly null.
     */
    fun addTextTrack(
        track: MediaController.TextTrack?,
        overlay: Boolean,
        add: Boolean,
        it: Bitmap?
    ): Boolean {
        if (track != null) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_ADD_TEXT_TRACK
            command.textTracks.add(track)
            command.bitmap = it
            command.append = overlay
            command.enabled = add
            return executor.enqueue(command)
        }
        return false
    }

    fun updateTextTrack(track: MediaController.TextTrack?): Boolean {
        if (track !== null) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_MODIFY_TEXT_TRACK
            command.textTracks.add(track)
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * overlayDuration and overlayIndex are Int while the times are Long; all four are copied
     * without checks.
     */
    fun modifyVideoTrack(
        uuid: String,
        timeStart: Long,
        timeEnd: Long,
        overlayDuration: Int,
        overlayIndex: Int
    ): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_MODIFY_VIDEO_TRACK
            // This builds a new track carrying only the uuid, times and overlay values; the
            // player's track with that uuid takes them.
            val track = MediaController.VideoTrack()
            track.setUuid(uuid)
            track.setTimeStart(timeStart)
            track.setTimeEnd(timeEnd)
            track.setOverlayDuration(overlayDuration)
            track.setOverlayIndex(overlayIndex)
            command.videoTracks.add(track)
            return executor.enqueue(command)
        }
        return false
    }

    /**
     * Mirrors setAudioFilter under the background-music type: uuid in path, filterDesc in value.
     */
    fun setBackgroundMusicFilter(uuid: String, filterDesc: String): Boolean {
        if (uuid.isNotEmpty()) {
            val command = EditCommand()
            command.type = TrackOperatingThread.EDIT_SELECT_BACKGROUND_MUSIC_FILTER
            command.path = uuid
            command.value = filterDesc
            return executor.enqueue(command)
        }
        return false
    }
}
