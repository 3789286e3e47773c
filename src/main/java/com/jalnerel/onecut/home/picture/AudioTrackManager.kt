/*
 * Keeps the in-memory list of background audio tracks and mirrors each change to two optional
 * listeners: the TrackEditor in callback, which receives timing, filter, volume and add or remove
 * calls, and the HomeViewController in viewCallback, which updates the UI and receives operation
 * records. Tracks are found by uuid with a linear scan, and only the first match is changed.
 * Nothing happens if no track matches. Times are kept in milliseconds, while callers pass seconds
 * as floats.
 */
package com.jalnerel.onecut.home.picture

import android.media.MediaMetadataRetriever
import com.syretor.android.framework.util2.logd
import com.jalnerel.onecut.editor.TrackEditor
import com.jalnerel.onecut.filter.menu.FilterMenu
import com.jalnerel.onecut.home.view.HomeViewController
import com.jalnerel.onecut.nativelib.media.MediaController
import java.util.UUID

class AudioTrackManager {

    val audioTracks = ArrayList<MediaController.AudioTrack>()
    var pendingTrack: MediaController.AudioTrack? = null
    var selectedTrack: MediaController.AudioTrack? = null
    var thirdTrack: MediaController.AudioTrack? = null

    var viewCallback: HomeViewController? = null
    var callback: TrackEditor? = null

    /**
     * The uuid is a random UUID without dashes, so 32 hex characters. timeEnd is set to the file's
     * full length, so a new track covers the whole clip. When notify is false, the track is only
     * stored here and the editor is not told.
     */
    fun addTrack(url: String, notify: Boolean): MediaController.AudioTrack {
        val track = MediaController.AudioTrack()
        track.url = url
        track.uuid = UUID.randomUUID().toString().replace("-", "")
        track.timeOffset = 0L
        track.timeStart = 0L
        track.timeEnd = getAudioDuration(url)
        track.volumePercent = 1.0f
        audioTracks.add(track)
        if (notify) callback?.addAudioTrack(track, notify)
        return track
    }

    fun updateTrackTime(offset:Float, start: Float, duration: Float, uuid: String, fadeChange: Boolean){
        for(track in audioTracks){
            if(track.uuid == uuid){
                // Because of how the condition groups, fades are reset when fadeChange is set and
                // a fade-in exists, or whenever a fade-out exists. The reset filter string is then
                // sent to the editor.
                if ((fadeChange && track.fadeInDuration != 0L) ||
                    track.fadeOutDuration != 0L) {
                    track.fadeInDuration = 0L
                    track.fadeOutDuration = 0L
                    track.audioFilterDesc = FilterMenu.instance.resetFades()
                    callback?.setBackgroundMusicFilter(track.uuid, track.audioFilterDesc)
                }
                // Example with a negative offset: offset -1.5, start 2 and duration 4 give
                // timeOffset 0, timeStart 3500 and timeEnd 6000. With offset 1.5 instead, the
                // result is timeOffset 1500, timeStart 2000 and timeEnd 6000.
                if (offset < 0f) {
                    track.timeOffset = 0L
                    track.timeStart = ((start - offset) * 1000f).toLong()
                    track.timeEnd = ((start + duration) * 1000f).toLong()
                } else {
                    track.timeOffset = (offset * 1000f).toLong()
                    track.timeStart = (start * 1000f).toLong()
                    track.timeEnd = track.timeStart + (duration * 1000f).toLong()
                }
                logd("audioTrackTime"){ "uuid: ${track.uuid} timeStart: ${track.timeStart} timeEnd: ${track.timeEnd}" }
                callback?.updateAudioTrackTime(uuid, track.timeOffset, track.timeStart, track.timeEnd)
                return
            }
        }
    }

    fun updateTrackFilter(uuid: String, pid: Int, filterDesc: String,cmd:FilterMenu.FilterItem, notify: Boolean){
        for(track in audioTracks){
            if(uuid == track.uuid){
                track.audioFilterDesc = filterDesc
                callback?.setBackgroundMusicFilter(uuid, filterDesc)
                if (notify) {
                    // The third comma-separated value is the fade length in seconds. For example,
                    // "a,b,2.5" gives 2500 ms. If there are fewer than three values, the filter is
                    // still stored and applied, but no fade or operation is recorded.
                    val cmdValues = cmd.cmdValue.split(",")
                    if (cmdValues.size >= 3) {
                        for(t in audioTracks){
                            if(uuid==t.uuid){
                                when(cmd.filterType){
                                    // fade in
                                    110->{
                                        t.fadeInDuration = (cmdValues[2].toFloat()*1000).toLong()
                                        viewCallback?.setTrackFadeIn(cmdValues[2].toFloat(), pid, true)
                                        viewCallback?.buildAndSendOperation(uuid, 25, cmd.filterType)
                                    }
                                    // fade out
                                    111->{
                                        t.fadeOutDuration = (cmdValues[2].toFloat()*1000).toLong()
                                        viewCallback?.setTrackFadeOut(cmdValues[2].toFloat(), pid, true)
                                        viewCallback?.buildAndSendOperation(uuid, 32, cmd.filterType)
                                    }
                                }
                                break
                            }
                        }
                    }
                } else{
                    // Calls without notify still log an operation, but the fade durations stored
                    // on the track are not changed.
                    viewCallback?.buildAndSendOperation(uuid, 37, cmd.filterType)
                }
                break
            }
        }
    }

    fun applyVolume(uuid: String, pid: Int, volume: Float, notify: Boolean = true) {
        for (track in audioTracks) {
            if (uuid == track.uuid) {
                track.volumePercent = volume
                callback?.setBackgroundMusicVolume(uuid, volume)

                if (viewCallback != null) {
                    if (notify) {
                        viewCallback!!.setTrackVolume(volume, pid, true)
                    }
                    // The last argument depends on the volume: 109 is sent when the volume is zero
                    // or below, and 108 otherwise.
                    viewCallback!!.buildAndSendOperation(uuid, 33, if (volume <= 0) 109 else 108)
                }
                break
            }
        }
    }

    /**
     * Pushes every stored filter string to the editor again. This is useful after the editor's
     * tracks have been rebuilt.
     */
    fun syncAudioFilters() {
        if (!audioTracks.isEmpty()) {
            for (track in audioTracks) {
                if (track.uuid != null) {
                    callback?.setBackgroundMusicFilter(track.uuid, track.audioFilterDesc)
                }
            }
        }
    }

    /**
     * The index is looked up in newTracks but removed from audioTracks, and the replacement is
     * appended, so the moved track ends up last. The editor receives a remove, then an add with
     * notify false.
     */
    fun moveTrack(uuid: String, newTracks: List<MediaController.AudioTrack>, updateFilters: Boolean) {
        for (i in newTracks.indices) {
            if (uuid == newTracks[i].uuid) {
                audioTracks.removeAt(i)
                audioTracks.add(newTracks[i])
                callback?.removeAudioTrack(uuid)
                callback?.addAudioTrack(newTracks[i], false)
                if (updateFilters) callback?.setBackgroundMusicFilter(uuid, newTracks[i].audioFilterDesc)
                break
            }
        }
    }

    fun clearTracks() {
        if (!audioTracks.isEmpty()) audioTracks.clear()
    }

    fun loadTracks(newTracks: List<MediaController.AudioTrack>) {
        logd("loadAudioProject"){ "size: ${newTracks.size}" }
        // The old tracks are removed from the editor before the list is cleared, because
        // removeAudioTracks is given this same list object.
        if (!audioTracks.isEmpty()) {
            callback?.removeAudioTracks(audioTracks)
            audioTracks.clear()
        }
        audioTracks.addAll(newTracks)
        callback?.addAudioTracks(audioTracks)
    }

    companion object {

        /**
         * Returns the metadata duration in milliseconds. Any failure, including a missing duration
         * that makes valueOf throw, gives 0. The retriever is released in every case.
         */
        private fun getAudioDuration(path: String): Long {
            val metaRetriever = MediaMetadataRetriever()
            return try {
                metaRetriever.setDataSource(path)
                val duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                java.lang.Long.valueOf(duration)
            } catch (e: Exception) {
                e.printStackTrace()
                0L
            } finally {
                try {
                    metaRetriever.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
