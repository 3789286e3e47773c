/*
 * Keeps the app's list of video clips in step with a TrackEditor and a HomeViewController, and
 * sizes the preview SurfaceView to fit a clip's aspect ratio. Most edits find a clip by uuid in
 * videoTracks, change its fields, pass the change to the editor and often send an operation code
 * through the view controller. Sizing fits the video inside a box as wide as the screen and 342dp
 * tall, and the listener hears of a new size only when the surface really changes. editor and
 * viewController are nullable properties set from outside; while they are null, the calls that go
 * through them are skipped.
 */
package com.jalnerel.onecut.home.picture

import android.view.SurfaceView
import com.google.gson.Gson
import android.view.ViewGroup
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.editor.TrackEditor
import com.jalnerel.onecut.editor.command.EditCommand
import com.jalnerel.onecut.filter.menu.FilterMenu
import com.jalnerel.onecut.home.view.HomeViewController
import com.jalnerel.onecut.home.view.information.TotalTrack
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.nativelib.media.MediaController.VideoTrack
import java.util.UUID

class TrackController(
  private val surfaceView: SurfaceView,
  val listener: TrackListener
) {

  /**
   * Main clip list; the lookups by uuid below stop at the first match.
   */
  var videoTracks = ArrayList<VideoTrack>()

  val savedTracks = ArrayList<VideoTrack>()

  var focusedTrack: VideoTrack? = null

  var lastTrack: VideoTrack? = null

  var pendingTrack: VideoTrack? = null

  var selectedIndex = -1

  /**
   * The fit box: the screen width in px and a preview height of 342dp converted to px.
   */
  private val screenWidth = DensityUtils.getScreenSize(OneCut.instance).x
  private val previewHeight = DensityUtils.dpToPx(OneCut.instance, 342f)

  var editor: TrackEditor? = null
  var viewController: HomeViewController? = null

  /**
   * restoreTracks sets fitted and keeps the snapshot in totalTrack when it restores through a
   * surface resize.
   */
  var fitted: Boolean = false
  var totalTrack: TotalTrack? = null

  /**
   * addTrack puts new clips here, not in videoTracks, so hasAnyTrack checks both lists.
   */
  var addedTracks = ArrayList<VideoTrack>()

  /**
   * Works out the same fit as fitPreviewToVideo without resizing; false when the size cannot be
   * read. Example: screen 1080 px, preview 1026 px (342dp at density 3), box ratio about 1.053; a
   * 1920x1080 video (r about 1.778) gives 1080x607, and a 1080x1920 video (r 0.5625) gives
   * 577x1026.
   */
  fun isVideoSizeDifferent(path: String): Boolean {
    val size = FFmpeg.getInstance().getVideoSize(path)
    if (size != null && size.size >= 2) {
      val r = size[0].toFloat() / size[1].toFloat()
      val screenRatio = screenWidth.toFloat() / previewHeight.toFloat()

      val surfaceWidth: Int
      val surfaceHeight: Int
      // A video wider than the box fills the width; otherwise it fills the height. toInt
      // truncates.
      if (screenRatio < r) {
        surfaceWidth = screenWidth
        surfaceHeight = (surfaceWidth / r).toInt()
      } else {
        surfaceHeight = previewHeight.toInt()
        surfaceWidth = (surfaceHeight * r).toInt()
      }
      return surfaceView.width != surfaceWidth || surfaceView.height != surfaceHeight
    }
    return false
  }

  fun fitPreviewToVideo(path: String) {
    val size = FFmpeg.getInstance().getVideoSize(path)
    if (size != null && size.size >= 2) {
      val r = size[0].toFloat() / size[1].toFloat()
      val screenRatio = screenWidth.toFloat() / previewHeight.toFloat()

      val surfaceWidth: Int
      val surfaceHeight: Int
      if (screenRatio < r) {
        surfaceWidth = screenWidth
        surfaceHeight = (surfaceWidth / r).toInt()
      } else {
        surfaceHeight = previewHeight.toInt()
        surfaceWidth = (surfaceHeight * r).toInt()
      }

      resizeSurface(surfaceWidth, surfaceHeight)
    }
  }

  fun isSurfaceSizeDifferent(width: Int, height: Int): Boolean {
    return surfaceView.width != width || surfaceView.height != height
  }

  /**
   * Applies the size only when it differs, so calling it with the current size sends no
   * onWindowSizeChanged. If the view has no layout params yet, new ones are made.
   */
  fun resizeSurface(width: Int, height: Int) {
    LogWriter.write("onWindowChanged")

    if (isSurfaceSizeDifferent(width, height)) {
      val layout = surfaceView.layoutParams ?: ViewGroup.LayoutParams(width, height)
      layout.width = width
      layout.height = height

      surfaceView.layoutParams = layout

      listener.onWindowSizeChanged(width, height)
    }
  }

  /**
   * The return inside the inline forEach leaves the whole method once the clip is found.
   */
  fun setTrackRotation(uuid: String, rotation: Int) {
    if (videoTracks.isNotEmpty()) {
      videoTracks.forEach {
        if (uuid == it.uuid) {
          it.videoRotate = rotation
          editor?.setVideoRotation(uuid, rotation)
          return
        }
      }
    }
  }

  /**
   * Sends each clip's stored video and audio filter descriptions to the editor again; clips with a
   * null uuid are skipped.
   */
  fun refreshFilters() {
    if (videoTracks.isNotEmpty()) {
      videoTracks.forEach {
        if (it.uuid != null) {
          LogWriter.debug("zx")
          editor?.run {
            setVideoFilter(it.uuid, it.videoFilterDesc)
            setAudioFilter(it.uuid, it.audioFilterDesc)
          }
        }
      }
    }
  }

  /**
   * moduleId 1000 is the video filter module and 1001 the audio one; any other id changes nothing.
   * Either way the method stops at the first clip whose uuid matches. The view controller gets
   * operation code 5 for a video filter, 34 or 35 for a fade and 68 for other audio filters.
   */
  fun applyFilter(
    uuid: String,
    index: Int,
    audioDesc: String,
    videoDesc: String,
    filter: FilterMenu.FilterItem,
    needFade: Boolean
  ) {
    if (videoTracks.isNotEmpty()) {
      videoTracks.forEach {
        if (uuid == it.uuid) {
          when (filter.moduleId) {
            // video filter module
            1000 -> {
              it.videoFilterDesc = videoDesc
              editor?.setVideoFilter(uuid, videoDesc)
              viewController?.buildAndSendOperation(uuid, 5, filter.filterType)
            }
            // audio filter module
            1001 -> {
              it.audioFilterDesc = audioDesc
              editor?.setAudioFilter(uuid, audioDesc)
              if (needFade) {
                // The fade length in seconds is the third comma-separated field; a value of 1.5
                // gives a fadeInDuration of 1500 ms and passes 1.5 to the timeline. With fewer
                // than three fields, only the audio description is stored.
                val values = filter.cmdValue.split(",")
                if (values.size >= 3) {
                  // Looks up the same uuid again; the return below then exits applyFilter. A
                  // filterType other than 110 or 111 sets no fade.
                  videoTracks.forEach { track ->
                    if (uuid == track.uuid) {
                      when (filter.filterType) {
                        // fade in
                        110 -> {
                          track.fadeInDuration = (values[2].toFloat() * 1000).toLong()
                          viewController?.run {
                            setTrackFadeIn(values[2].toFloat(), index, true)
                            buildAndSendOperation(uuid, 34, filter.filterType)
                          }
                        }

                        // fade out
                        111 -> {
                          track.fadeOutDuration = (values[2].toFloat() * 1000).toLong()
                          viewController?.run {
                            setTrackFadeOut(values[2].toFloat(), index, true)
                            buildAndSendOperation(uuid, 35, filter.filterType)
                          }
                        }
                      }
                      return
                    }
                  }
                }
              } else {
                viewController?.buildAndSendOperation(uuid, 68, filter.filterType)
              }
            }
          }
          return
        }
      }
    }
  }

  /**
   * Stores the volume and sends it to the editor. Operation 36 carries 109 for zero or a negative
   * volume and 108 for anything else.
   */
  fun setTrackVolume(uuid: String, index: Int, volume: Float, updateOpt: Boolean) {
    if (videoTracks.isNotEmpty()) {
      videoTracks.forEach {
        if (uuid == it.uuid) {
          it.volumePercent = volume
          editor?.setAudioTrackVolume(uuid, volume)

          viewController?.run {
            if (updateOpt) {
              // The timeline's volume is only set when updateOpt is set; the operation is always sent.
              setTrackVolume(volume, index, true)
            }
            // 109 when muted, 108 otherwise
            buildAndSendOperation(uuid, 36, if (volume <= 0f) 109 else 108)
          }
          return
        }
      }
    }
  }

  /**
   * Turns the transition time from seconds to ms (0.5 gives 500) and sends it to the editor with
   * the clip's current start and end unchanged.
   */
  fun setTransition(uuid: String, transitionType: Int, transitionTime: Float) {
    LogWriter.write("onSaveTransitionInformation")

    if (videoTracks.isNotEmpty()) {
      videoTracks.forEach {
        if (uuid == it.uuid) {
          it.overlayDuration = (transitionTime * 1000).toInt()
          it.overlayIndex = transitionType
          editor?.modifyVideoTrack(uuid, it.timeStart, it.timeEnd, it.overlayDuration, transitionType)
          return
        }
      }
    }
  }

  /**
   * Compares clip counts. A snapshot with more clips replaces the list, and one with fewer clears
   * it. Equal counts change nothing.
   */
  fun restoreTracks(tracks: TotalTrack) {
    LogWriter.write("cancelVideoDeleteAllTrack")
    when {
      tracks.videoTracks.size > videoTracks.size -> {
        if (videoTracks.isNotEmpty()) {
          editor?.removeAllVideoTracks()
          videoTracks.clear()
        }

        LogWriter.write("cancelVideoDeleteAllTrack")

        // When the snapshot needs another surface size, the clips only go into the list and the
        // surface is resized. They are not sent to the editor here; fitted and totalTrack hold the
        // pending snapshot.
        if (isSurfaceSizeDifferent(tracks.surfaceViewWidth, tracks.surfaceViewHeight)) {
          fitted = true
          totalTrack = tracks

          // re-add all tracks
          videoTracks.addAll(tracks.videoTracks)

          resizeSurface(tracks.surfaceViewWidth, tracks.surfaceViewHeight)
        } else {
          videoTracks.addAll(tracks.videoTracks)

          // Rotation is applied after the tracks are added, one setVideoRotation call per track.
          editor?.addVideoTracks(videoTracks)

          videoTracks.forEach { track ->
            editor?.setVideoRotation(track.uuid, track.videoRotate)
          }

        }
      }

      tracks.videoTracks.size < videoTracks.size -> {

        editor?.run {
          // The list is taken through this@TrackController before the nested receivers. return@run
          // leaves only the editor block when the list is empty, so the clear below still runs.
          val tracksToClear = this@TrackController.videoTracks.takeIf { it.isNotEmpty() } ?: return@run

          val editCommand = EditCommand().apply {
            type = 1
            loop = true

            videoTracks.addAll(tracksToClear)

            replace = true
          }

          executor.enqueue(editCommand)
        }

        videoTracks.clear()
      }
    }
  }

  /**
   * Makes a clip with a random 32-hex-digit uuid, dashes removed. The very first clip goes to the
   * editor as an append command of type 2, after the executor's queued operations are cleared.
   * Later clips use addVideoTrack with position -1.
   */
  fun addTrack(path: String): VideoTrack {
    LogWriter.write("zoomProportion")

    val track = VideoTrack()
    track.url = path
    track.uuid = UUID.randomUUID().toString().replace("-", "")
    track.setIgnoreAudioTrack(false)

    val emptyTracks = videoTracks.isEmpty() && addedTracks.isEmpty()
    if (emptyTracks) {
      addedTracks.add(track)
      editor?.run {
        val editCommand = EditCommand().apply {
          type = 2
          append = true
          videoTracks.add(track)
        }
        executor.run {
          operationQueue.clear()
          enqueue(editCommand)
        }
      }
    } else {
      addedTracks.add(track)
      editor?.addVideoTrack(track, true, -1)
    }

    return track
  }

  /**
   * Takes the clip off the main track; false when it is not there.
   */
  fun removeTrack(uuid: String): Boolean {
    // removeAll drops every clip with this uuid and reports whether it found any; the editor is
    // told only when it did.
    if (!videoTracks.removeAll { it.uuid == uuid }) return false
    editor?.removeVideoTrack(uuid, true)
    return true
  }

  /**
   * Puts a copy of the clip (a new uuid) right after it.
   */
  fun copyTrack(uuid: String): VideoTrack? {
    val index = videoTracks.indexOfFirst { it.uuid == uuid }
    if (index < 0) return null
    // The copy keeps every field but the uuid, and it goes in at the same position in the list and
    // in the editor.
    val copy = duplicate(videoTracks[index])
    videoTracks.add(index + 1, copy)
    editor?.addVideoTrack(copy, false, index + 1)
    return copy
  }

  /**
   * Splits the clip `at` ms after its start: it keeps the part before, a new clip right after it
   * holds the rest. Null when `at` is not inside the clip.
   */
  fun splitTrack(uuid: String, at: Long): VideoTrack? {
    val index = videoTracks.indexOfFirst { it.uuid == uuid }
    if (index < 0) return null
    val track = videoTracks[index]
    // at is measured from the clip's start. Example: a clip from 2000 to 8000 accepts at values
    // from 1 to 5999; at 1500 the new piece starts at 3500 and the original now ends at 3500.
    if (at <= 0 || at >= track.timeEnd - track.timeStart) return null
    val piece = duplicate(track)
    piece.timeStart = track.timeStart + at
    track.timeEnd = piece.timeStart
    videoTracks.add(index + 1, piece)
    // One command of type 13 carries both halves, the shortened clip first.
    editor?.executor?.enqueue(EditCommand().apply {
      type = 13
      videoTracks.add(track)
      videoTracks.add(piece)
    })
    return piece
  }

  /**
   * Deep copy through a Gson JSON round trip, then a fresh uuid so the copy is a separate clip.
   */
  private fun duplicate(track: VideoTrack): VideoTrack =
    Gson().fromJson(Gson().toJson(track), VideoTrack::class.java).also { it.uuid = UUID.randomUUID().toString().replace("-", "") }

  fun hasAnyTrack(): Boolean {
    return videoTracks.isNotEmpty() || addedTracks.isNotEmpty()
  }

  fun hasVideoTracks(): Boolean {
    return videoTracks.isNotEmpty()
  }

  /**
   * Of these callbacks, this class calls only onWindowSizeChanged, from resizeSurface.
   */
  interface TrackListener {
    fun onReset()
    fun onTotalTrackChanged(tracks: TotalTrack)
    fun onWindowSizeChanged(width: Int, height: Int)
  }

  companion object {
    @JvmStatic
    fun applyTrackVolume(controller: TrackController, uuid: String, index: Int, volume: Float) {
      // Always sets the timeline's volume too.
      controller.setTrackVolume(uuid, index, volume, true)
    }
  }

}
