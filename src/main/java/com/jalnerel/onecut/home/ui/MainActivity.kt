package com.jalnerel.onecut.home.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.syretor.android.framework.ui.activity.SyretorActivity
import com.syretor.android.framework.util.findView
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.editor.TrackEditor
import com.jalnerel.onecut.export.SaveActivity
import com.jalnerel.onecut.export.model.ExportEntity
import com.jalnerel.onecut.export.model.TimeFormatter
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.ui.AudioActivity
import com.jalnerel.onecut.filebrowser.ui.VideoPhotoActivity
import com.jalnerel.onecut.filter.FilterEditLayout
import com.jalnerel.onecut.filter.menu.FilterMenu
import com.jalnerel.onecut.home.callback.HomeView
import com.jalnerel.onecut.home.db.ProjectManageDbHelper
import com.jalnerel.onecut.home.dialog.ExitDialog
import com.jalnerel.onecut.home.dialog.TextInputDialog
import com.jalnerel.onecut.home.entity.ProjectEntity
import com.jalnerel.onecut.home.picture.AudioTrackManager
import com.jalnerel.onecut.home.picture.PictureEditor
import com.jalnerel.onecut.home.picture.PreviewSubtitleView
import com.jalnerel.onecut.home.picture.TrackController
import com.jalnerel.onecut.home.project.HomeProjectPresenter
import com.jalnerel.onecut.home.utils.JsonUtils
import com.jalnerel.onecut.home.view.CacheClearAction
import com.jalnerel.onecut.home.view.HomeViewController
import com.jalnerel.onecut.home.view.bottommenu.text.TextLayout
import com.jalnerel.onecut.home.view.bottommenu.transition.TransitionLayout
import com.jalnerel.onecut.home.view.information.MainTrackInformation
import com.jalnerel.onecut.home.view.information.TotalInformation
import com.jalnerel.onecut.home.view.information.TotalTrack
import com.jalnerel.onecut.home.view.listener.AudioTrackChangeListener
import com.jalnerel.onecut.home.view.listener.OnSelectChangeListener
import com.jalnerel.onecut.home.view.listener.OnTransitionListener
import com.jalnerel.onecut.home.view.listener.OnVideoListener
import com.jalnerel.onecut.home.view.listener.OperatingDataListener
import com.jalnerel.onecut.home.view.listener.RedoUndoListener
import com.jalnerel.onecut.home.view.track.PictureTrackStrip
import com.jalnerel.onecut.nativelib.media.MediaController
import com.jalnerel.onecut.nativelib.media.VideoView
import com.jalnerel.onecut.setting.ui.SettingActivity
import com.jalnerel.onecut.utils.CoverUtils
import com.jalnerel.onecut.utils.database.module.OpDbModule
import com.jalnerel.onecut.utils.database.module.OpModule
import com.jalnerel.onecut.utils.database.operation.FilterOpDbHelper
import com.jalnerel.onecut.utils.database.operation.OpDbHelper
import com.picas.onecut.R
import org.jetbrains.anko.doAsync

/**
 * The editor screen: preview player, play controls, timeline and the edit menus.
 */
class MainActivity : SyretorActivity(), HomeView, TrackEditor.PlaybackListener, TrackController.TrackListener,
        PreviewSubtitleView.TrackListener, TextInputDialog.TextInputListener, PictureTrackStrip,
        OnSelectChangeListener, OnTransitionListener, OperatingDataListener, RedoUndoListener,
        AudioTrackChangeListener, OnVideoListener, FilterEditLayout.EditLayoutCallback, TextLayout.OnTextSettingListener,
        TransitionLayout.TransitionListener {

    override val activity: Activity
        get() = this

    private lateinit var presenter: HomeProjectPresenter
    private lateinit var videoView: VideoView
    private lateinit var mediaController: MediaController
    private lateinit var trackEditor: TrackEditor
    private lateinit var viewController: HomeViewController
    private lateinit var trackController: TrackController
    private lateinit var audioTrackManager: AudioTrackManager
    private lateinit var pictureEditor: PictureEditor
    private lateinit var subtitleView: PreviewSubtitleView
    private lateinit var playOrPauseImage: ImageView
    private lateinit var playTimeView: TextView
    private lateinit var emptyView: View
    private lateinit var filterEditLayout: FilterEditLayout
    private lateinit var transitionLayout: TransitionLayout
    /** Set while the transition panel is preset from the selected transition, which is no edit. */
    private var presettingTransition = false
    /** Length (s) of the selected clip or track. */
    private var selectedDuration = 0f
    private var paused = false
    /** Cleared by HomeProjectPresenter while a project is loading. */
    var enabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A new editor starts with no project; one is made with its first video or opened from the list.
        CoverUtils.path = ""
        videoView = findView(R.id.video_view)
        mediaController = videoView.mediaController
        mediaController.setDecodeModeFactory { MainConfig.instance.isSoftDecode }
        mediaController.setPlayerCallback(PlayerListener(this))
        trackEditor = TrackEditor(mediaController, this)
        viewController = HomeViewController(findView(R.id.time_scroller), findView(R.id.edit_scroller), this, this).also {
            it.setOnOperatingDataChangeListener(this)
            it.setOnRedoOrUndoListener(this)
            it.setOnAudioTrackChangeListener(this)
            it.setOnVideoChangeListener(this)
        }
        doAsync(CacheClearAction(viewController))
        trackController = TrackController(videoView, this).also { it.editor = trackEditor; it.viewController = viewController }
        audioTrackManager = AudioTrackManager().also { it.callback = trackEditor; it.viewCallback = viewController }
        pictureEditor = PictureEditor(findView(R.id.picture_layer), findView(R.id.picture_frame_layer), this).also {
            it.editorEngine = trackEditor
            it.previewCallback = viewController
        }
        trackEditor.setOnPictureTrackListener(pictureEditor)
        subtitleView = PreviewSubtitleView(findView(R.id.text_preview_layer), findView(R.id.text_overlay_layer), this).also {
            it.editListener = trackEditor
            it.homeListener = viewController
        }
        playOrPauseImage = findView(R.id.play_pause)
        playTimeView = findView(R.id.play_time)
        emptyView = findView(R.id.empty_view)
        filterEditLayout = findView<FilterEditLayout>(R.id.filter_edit_layout).also {
            it.setEditLayoutCallback(this)
            it.setOnTextSettingListener(this)
        }
        transitionLayout = findView<TransitionLayout>(R.id.transition_layout).also { it.setOnTransitionListener(this) }
        findView<View>(R.id.add_text).setOnClickListener { TextInputDialog(this, this).show() }
        findView<View>(R.id.add_picture).setOnClickListener { presenter.requestPicker(REQUEST_PICTURE) }
        playOrPauseImage.setOnClickListener { if (mediaController.isPlaying) mediaController.pause() else mediaController.play() }
        findView<View>(R.id.back).setOnClickListener { onBackPressed() }
        findView<View>(R.id.projects).setOnClickListener { launch(this, ProjectManageActivity::class.java) }
        findView<View>(R.id.settings).setOnClickListener { launch(this, SettingActivity::class.java) }
        findView<View>(R.id.export).setOnClickListener { exportVideo() }
        findView<View>(R.id.undo).setOnClickListener { stepOperation(-1) }
        findView<View>(R.id.redo).setOnClickListener { stepOperation(1) }
        findView<View>(R.id.add_video).setOnClickListener { ProgressZeroListener(presenter) }
        findView<View>(R.id.add_media).setOnClickListener { ProgressZeroListener(presenter) }
        findView<View>(R.id.add_music).setOnClickListener { ProgressErrorListener(presenter) }
        presenter = HomeProjectPresenter(this)
        presenter.onInitialize(intent.extras)
    }

    override fun onResume() {
        super.onResume()
        paused = false
        presenter.onShow()
    }

    override fun onPause() {
        super.onPause()
        paused = true
        mediaController.pause()
        pictureEditor.commitChanges()
        subtitleView.commitPendingChange()
        presenter.onHide()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
        // Nothing else ends the two worker threads: clear their flag, then wake them.
        trackEditor.executor.running = false
        trackEditor.executor.interrupt()
        trackEditor.seekThread.running = false
        trackEditor.seekThread.interrupt()
        mediaController.destroy()
    }

    override fun onBackPressed() {
        ExitDialog(this).apply { setOnClickExitListener(ExitListener(this@MainActivity)) }.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.handleRationaleResult(requestCode)
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_MEDIA -> {
                val (videos, photos) = data.getParcelableArrayListExtra<FileEntity>("video_photo_key").orEmpty().partition { it.isVideo }
                if (videos.isEmpty() && photos.isEmpty()) return
                // The first video on an empty main track sizes the preview, and the layers follow it.
                if (videos.isNotEmpty() && !trackController.hasAnyTrack()) trackController.fitPreviewToVideo(videos[0].filePath)
                videos.forEach { trackController.addTrack(it.filePath) }
                if (photos.isNotEmpty()) pictureEditor.addPictures(ArrayList(photos.map { it.filePath }), this)
            }
            REQUEST_MUSIC -> audioTrackManager.addTrack(data.getStringExtra("audio_key") ?: return, true)
            REQUEST_PICTURE -> pictureEditor.addPictures(ArrayList(data.getParcelableArrayListExtra<FileEntity>("video_photo_key")
                    .orEmpty().filter { !it.isVideo }.map { it.filePath }), this)
        }
    }

    /**
     * A new project: its key is the time, its op tables and its row are made here.
     */
    private fun createProject(firstClip: MediaController.VideoTrack) {
        val time = System.currentTimeMillis().toString()
        CoverUtils.path = time
        OpDbHelper.instance.createOpTable("op_table_$time", 3)
        FilterOpDbHelper.instance.createOpTable("op_filter_$time", 1)
        ProjectManageDbHelper.instance.insertProject(ProjectEntity().also {
            it.time = time
            it.path = CoverUtils.coverDirectory + time + ".jpg"
            it.videoPath = firstClip.url
        })
        // The new project's cover is its first clip's preview frame.
        doAsync(SaveThumbnails(ProjectManageDbHelper.instance.queryProjects(), arrayListOf(firstClip)))
    }

    /**
     * Undo (-1) or redo (+1) along the project's operation list: undo restores the record before
     * the current one as the current operation's type tells, redo applies the next record.
     */
    private fun stepOperation(step: Int) {
        val muster = MainConfig.instance.mainIndexMuster
        val current = MainConfig.instance.mainIndex
        val target = current + step
        if (current < 0 || target < 0 || target >= muster.size) return
        val table = "op_table_" + CoverUtils.path
        val operation = OpDbHelper.instance.queryModule(table, muster[maxOf(current, target)]) ?: return
        val state = if (step < 0) OpDbHelper.instance.queryModule(table, muster[target]) ?: return else operation
        MainConfig.instance.mainIndex = target
        viewController.handleOperationResult(operation.opType, operation.trackUUID ?: "", operation.filterType, state, step > 0)
    }

    /** Resets the editor to an empty, unsaved project. */
    private fun clearEditor() {
        // An empty state goes through the restore path: the timeline (type 69), then the player
        // and the track managers (onRedoUndo).
        val empty = OpDbModule(0, 69, 0, "", JsonUtils.buildTotalTrackJson(null, null, null, null, 0, 0),
                JsonUtils.toInformationJson(null, null, viewController.editScroller.getZoomProportion()))
        viewController.handleOperationResult(69, "", 0, empty, false)
        trackController.addedTracks.clear()
        CoverUtils.path = ""
        emptyView.visibility = View.VISIBLE
    }

    override fun showTrack(moduleEntity: OpDbModule, totalTrack: TotalTrack, offset: Int) {
        // Type 69 rebuilds the whole timeline, then onRedoUndo puts its tracks on the player.
        viewController.handleOperationResult(69, "", 0, moduleEntity, false)
        MainConfig.instance.mainIndex = offset
        // The restored clips are added without a track report, which shows the total when clips are added.
        playTimeView.text = TimeFormatter.format(totalTrack.videoTracks.sumOf { it.timeEnd - it.timeStart } / 1000)
        emptyView.visibility = View.GONE
        enabled = true
    }

    override fun openPicker(requestCode: Int) {
        when (requestCode) {
            REQUEST_MEDIA, REQUEST_PICTURE -> startActivityForResult(Intent(this, VideoPhotoActivity::class.java), requestCode)
            REQUEST_MUSIC -> startActivityForResult(Intent(this, AudioActivity::class.java), REQUEST_MUSIC)
        }
    }

    override fun showEmpty() {
        clearEditor()
    }

    override fun refresh() {
        clearEditor()
        ProgressZeroListener(presenter)
    }

    override fun onTracksChanged(durations: LongArray, videoTracks: List<MediaController.VideoTrack>?,
                                 audioTracks: List<MediaController.AudioTrack>?, begin: Boolean, end: Boolean, loop: Boolean) {
        if (end) {
            // A project is made once the player accepted its first clip.
            if (CoverUtils.path.isEmpty() && !videoTracks.isNullOrEmpty()) createProject(videoTracks[0])
            // The timeline's clip views and the saved project read these lists.
            trackController.videoTracks = ArrayList(videoTracks.orEmpty())
            syncSavedTracks()
            emptyView.visibility = if (trackController.videoTracks.isEmpty()) View.VISIBLE else View.GONE
            playTimeView.text = TimeFormatter.format(durations[0] / 1000)
            viewController.updateMediaTracks(durations, videoTracks, null, null, null, 0, loop)
        } else {
            viewController.updateMediaTracks(durations, null, audioTracks, null, null, 2, loop)
        }
    }

    override fun onPositionChanged(position: Long) {
        playTimeView.text = TimeFormatter.format(position / 1000)
    }

    override fun onReset() {}

    override fun onTotalTrackChanged(tracks: TotalTrack) {}

    /**
     * The picture and text layers follow the surface's size and stay centred on it.
     */
    override fun onWindowSizeChanged(width: Int, height: Int) {
        val container = findView<View>(R.id.preview_container)
        val offsetX = (container.width - width) / 2
        val offsetY = (container.height - height) / 2
        for (id in intArrayOf(R.id.picture_layer, R.id.text_preview_layer)) {
            findView<View>(id).layoutParams = FrameLayout.LayoutParams(width, height).apply { leftMargin = offsetX; topMargin = offsetY }
        }
        pictureEditor.displayWidth = width
        pictureEditor.displayHeight = height
        pictureEditor.offsetX = offsetX
        pictureEditor.offsetY = offsetY
        subtitleView.canvasWidth = width
        subtitleView.canvasHeight = height
        subtitleView.selectOffsetX = offsetX
        subtitleView.selectOffsetY = offsetY
    }

    override fun onPictureLoaded(uuid: String) {
        runOnUiThread {
            viewController.editScroller.getSecondaryTrackInformations()?.firstOrNull { it.uuid == uuid }?.let {
                it.soundManager.setSecondaryPicture(it.path)
            }
        }
    }

    override fun onTextChanged(uuid: String, content: String) {
        val dialog = TextInputDialog(this, this)
        dialog.tag = uuid
        dialog.show()
        dialog.mTextInputEdit.setText(content)
    }

    /** A selected text's transparency presets the text panel's seek bar, which is no edit. */
    override fun onTransparencyChanged(alpha: Float) {
        val progress = (alpha * 100).toInt()
        if (filterEditLayout.textLayout.seekBar.progress != progress) {
            filterEditLayout.textLayout.ignoreProgress = true
            filterEditLayout.textLayout.seekBar.progress = progress
        }
    }

    override fun onTextInput(tag: String, text: String) {
        if (tag.isEmpty()) {
            subtitleView.addTrack(text, true)
            viewController.updateMediaTracks(null, null, null, null, subtitleView.tracks, 4, true)
        } else {
            subtitleView.setTrackText(tag, text)
        }
    }

    override fun onScrollPositionChanged(seconds: Float) {
        val time = (seconds * 1000).toLong()
        // While playing, the timeline follows the player and must not seek it back.
        if (!mediaController.isPlaying) trackEditor.seek(time)
        playTimeView.text = TimeFormatter.format(time / 1000)
        pictureEditor.checkPictureShow(time)
        subtitleView.setCurrentTime(time)
    }

    /**
     * A selected transition (index > 0) opens the transition panel preset to its type and time; its
     * seek bar reaches the overlap the two clips allow. Any other selection closes it.
     */
    override fun onTransitionSelected(index: Int, overlapTime: Float, transitionType: Int, transitionTime: Float) {
        if (index <= 0) {
            transitionLayout.visibility = View.GONE
            return
        }
        presettingTransition = true
        transitionLayout.getAdapter().selectType(transitionType)
        transitionLayout.getSeekBar().max = (overlapTime * 100).toInt()
        transitionLayout.getSeekBar().progress = (transitionTime * 100).toInt()
        transitionLayout.getTimeText().text = transitionTime.toString()
        transitionLayout.getInstructionLayout().visibility = if (transitionType == -1) View.GONE else View.VISIBLE
        presettingTransition = false
        transitionLayout.visibility = View.VISIBLE
    }

    override fun onTransitionChanged(type: Int) {
        viewController.editScroller.setTransitionType(type)
    }

    override fun onProgress(progress: Float) {
        if (!presettingTransition) viewController.editScroller.setTransitionTime(progress)
    }

    override fun onHideRequested() {
        viewController.editScroller.mainTrack?.cancelSelect()
    }

    /**
     * A selected clip or track opens the edit panel for it; a picture or a text also hands its
     * preview views to the editing gestures.
     */
    override fun onTrackSelected(trackType: Int, path: String, uuid: String, selected: Boolean, duration: Float) {
        when (trackType) {
            3 -> if (selected) selectPicture(uuid) else {
                pictureEditor.commitChanges()
                pictureEditor.clearSelection()
            }
            4 -> subtitleView.selectTrack(uuid, 4, selected)
        }
        filterEditLayout.editMode = trackType
        filterEditLayout.filterKey = uuid
        filterEditLayout.textLayout.uuid = uuid
        filterEditLayout.resetMenus()
        filterEditLayout.visibility = if (selected) View.VISIBLE else View.GONE
        if (selected && trackType != 4) {
            // The menu of this clip or track, with its state read back from the filter table.
            FilterMenu.instance.loadMenu(trackType, uuid)
            filterEditLayout.filterTypeAdapter?.setFilters(FilterMenu.instance.allItems)
            filterEditLayout.secondEditView.setTrackUUID(uuid)
            filterEditLayout.secondEditView.setTrackTime(duration)
            selectedDuration = duration
        }
    }

    private fun selectPicture(uuid: String) {
        val views = pictureEditor.bitmapViews[uuid] ?: return
        pictureEditor.editing = true
        pictureEditor.selectedUuid = uuid
        pictureEditor.selectedTrack = pictureEditor.pictureTracks.firstOrNull { it.uuid == uuid }
        pictureEditor.selectedPictureView = views.pictureView
        pictureEditor.selectedFrameView = views.frameView
        // The player's copy hides while the views stand in for it; clearSelection shows it again.
        trackEditor.setImageTrackEnabled(uuid, false)
        pictureEditor.checkPictureShow(pictureEditor.currentTime)
    }

    override fun onEditModeChanged(editMode: Int) {}

    /** The delete button: the selected clip or track leaves the player and the timeline. */
    override fun onDeleteClicked(editMode: Int, key: String) {
        when (editMode) {
            0 -> {
                // The main track keeps its last clip.
                if (trackController.videoTracks.size < 2 || !trackController.removeTrack(key)) return
                editMainTrack(key, 8) { it.removeAll { info -> info.uuid == key } }
                return
            }
            else -> {
                if (editMode == 3) pictureEditor.clearSelection()
                removeFromPlayer(editMode, key)
            }
        }
        viewController.editScroller.removeSelectedTrack()
    }

    /** An audio, picture or text track leaves the player and the previews. */
    private fun removeFromPlayer(trackType: Int, key: String) {
        when (trackType) {
            2 -> if (audioTrackManager.audioTracks.removeAll { it.uuid == key }) trackEditor.removeAudioTrack(key)
            3 -> {
                pictureEditor.pictureTracks.removeAll { it.uuid == key }
                pictureEditor.bitmapViews.remove(key)?.let {
                    pictureEditor.pictureLayer.removeView(it.pictureView)
                    pictureEditor.frameLayer.removeView(it.frameView)
                }
                trackEditor.removePictureTrack(key)
            }
            4 -> subtitleView.onTrackCountChanged(key, subtitleView.tracks.filter { it.uuid != key })
        }
    }

    /** The cut button: the selected clip or track is split at the playhead. */
    override fun onSplitClicked(editMode: Int, videoKey: String, mApplyEffectKey: String) {
        when (editMode) {
            0 -> {
                val tracks = trackController.videoTracks
                val index = tracks.indexOfFirst { it.uuid == videoKey }
                val at = mediaController.currentTime - tracks.take(maxOf(index, 0)).sumOf { it.timeEnd - it.timeStart }
                val piece = trackController.splitTrack(videoKey, at) ?: return
                editMainTrack(piece.uuid, 21) {
                    val cut = at / 1000f
                    val first = it[index]
                    val second = copyOf(arrayListOf(first))[0]
                    val secondWidth = viewController.editScroller.mainTrack!!.secondWidth
                    second.uuid = piece.uuid
                    second.frontOffsetWidth += cut * secondWidth
                    second.currentTime -= cut
                    first.behindOffsetWidth += (first.currentTime - cut) * secondWidth
                    first.currentTime = cut
                    it.add(index + 1, second)
                }
            }
            3 -> {
                val track = pictureEditor.pictureTracks.firstOrNull { it.uuid == videoKey } ?: return
                pictureEditor.loadPicture(track.url, object : PictureEditor.TrackCallback {
                    override fun onTrackReady(track: MediaController.PictureTrack?) {
                        PictureEditor.CutPictureCallback(pictureEditor, this@MainActivity).onTrackReady(track)
                        track?.let { takeBackRefusedCut(3, it.uuid) }
                    }
                })
            }
            else -> copySecondary(editMode, videoKey)?.let {
                viewController.cutSelectedSecondaryTrack(it)
                takeBackRefusedCut(editMode, it)
            }
        }
    }

    /** The timeline refuses a cut outside the track: the player's copy goes again. */
    private fun takeBackRefusedCut(trackType: Int, copy: String) {
        if (viewController.editScroller.getSecondaryTrackInformations()?.none { it.uuid == copy } != false) removeFromPlayer(trackType, copy)
    }

    /** The copy button: the selected clip or track is duplicated. */
    override fun onCopyClicked(editMode: Int, key: String, filterTag: String) {
        when (editMode) {
            0 -> {
                val index = trackController.videoTracks.indexOfFirst { it.uuid == key }
                val copy = trackController.copyTrack(key) ?: return
                editMainTrack(copy.uuid, 6) {
                    it.add(index + 1, copyOf(arrayListOf(it[index]))[0].also { info -> info.uuid = copy.uuid })
                }
            }
            3 -> {
                val track = pictureEditor.pictureTracks.firstOrNull { it.uuid == key } ?: return
                pictureEditor.loadPicture(track.url, PictureEditor.CopyPictureCallback(pictureEditor, this))
            }
            else -> copySecondary(editMode, key)?.let { viewController.copySelectedSecondaryTrack(it) }
        }
    }

    /**
     * The main track's clips after an edit (made on a copy of their state) go to the timeline, and
     * the edit is stored as operation opType.
     */
    private fun editMainTrack(uuid: String, opType: Int, edit: (ArrayList<MainTrackInformation>) -> Unit) {
        val state = TotalInformation()
        state.mainTrackInformations = copyOf(viewController.editScroller.getVideoInformations())
        edit(state.mainTrackInformations)
        syncSavedTracks()
        viewController.editScroller.updateMainTrack(uuid, opType, state)
        viewController.buildAndSendOperation(uuid, opType)
    }

    /** A copy of the clips' timeline state, detached from their views. */
    private fun copyOf(clips: ArrayList<MainTrackInformation>?): ArrayList<MainTrackInformation> =
            JsonUtils.fromJson(JsonUtils.toInformationJson(clips, null, 0), TotalInformation::class.java).mainTrackInformations

    /** A copy of an audio or text track (a new uuid) on the player; the timeline copies it next. */
    private fun copySecondary(trackType: Int, uuid: String): String? = when (trackType) {
        2 -> audioTrackManager.audioTracks.firstOrNull { it.uuid == uuid }?.let { source ->
            audioTrackManager.addTrack(source.url, false).also {
                it.timeOffset = source.timeOffset
                it.timeStart = source.timeStart
                it.timeEnd = source.timeEnd
                it.volumePercent = source.volumePercent
                it.audioFilterDesc = source.audioFilterDesc
                trackEditor.addAudioTrack(it, false)
            }.uuid
        }
        4 -> subtitleView.selectedTrack?.let { subtitleView.addTrack(it.textContent, false).uuid }
        else -> null
    }

    /** A filter choice: stored in the project's filter table and applied to the clip or track. */
    override fun onFilterItemChanged(filterItem: FilterMenu.FilterItem, videoFilter: String, audioFilter: String, key: String, editMode: Int) {
        FilterOpDbHelper.instance.insertFilterConfig(filterItem)
        val fade = filterItem.filterType == 110 || filterItem.filterType == 111
        // Mute comes only as "on"; unmuting sends the volume item.
        val volume = if (filterItem.filterType == 109) 0f else filterItem.strength / 100f
        when (editMode) {
            0 -> when {
                filterItem.filterType == 108 || filterItem.filterType == 109 -> trackController.setTrackVolume(key, editMode, volume, true)
                else -> {
                    if (filterItem.parentType == 103) trackController.setTrackRotation(key, FilterMenu.instance.getRotation())
                    trackController.applyFilter(key, editMode, audioFilter, videoFilter, filterItem, fade)
                }
            }
            2 -> if (filterItem.filterType == 108) audioTrackManager.applyVolume(key, editMode, volume)
                else audioTrackManager.updateTrackFilter(key, editMode, audioFilter, filterItem, fade)
            3 -> pictureEditor.applyFilter(key, videoFilter, filterItem.filterType)
        }
    }

    /** A slider preview: the player shows it, nothing is stored. */
    override fun onFilterItemUpdated(item: FilterMenu.FilterItem, videoFilter: String, audioFilter: String, filterKey: String, editMode: Int) {
        if (editMode == 3) mediaController.setImageFilter(filterKey, videoFilter)
        else if (item.moduleId == 1000) mediaController.onVideoFilterPreview(filterKey, videoFilter)
        else mediaController.onAudioFilterPreview(filterKey, audioFilter)
    }

    /** The volume (value 0..100) or fade (value in seconds) slider moves: the track's sound line follows. */
    override fun onSliderValueChanged(value: String, filterType: Int, editMode: Int) {
        when (filterType) {
            108 -> viewController.setTrackVolume(value.toFloat() / 100f, editMode, false)
            110 -> viewController.setTrackFadeIn(value.toFloat(), editMode, false)
            111 -> viewController.setTrackFadeOut(value.toFloat(), editMode, false)
        }
    }

    /** Start or end (ms) of the clip or track in its file, where a fade in or out is placed. */
    override fun getPositionTime(key: String, editMode: Int, isStart: Boolean): Long {
        val range = trackController.videoTracks.firstOrNull { it.uuid == key }?.let { it.timeStart to it.timeEnd }
            ?: audioTrackManager.audioTracks.firstOrNull { it.uuid == key }?.let { it.timeStart to it.timeEnd } ?: (0L to 0L)
        return if (isStart) range.first else if (range.second > 0) range.second else range.first + (selectedDuration * 1000).toLong()
    }

    override fun onTextScaleChanged(uuid: String, scale: Float) {
        subtitleView.setSelectedStyle { it.textTransparency = scale }
    }

    override fun onTextColorChanged(uuid: String, color: Int, hex: String) {
        subtitleView.setSelectedStyle {
            it.textColor = color
            it.textHexColor = hex
        }
    }

    override fun onTextFontChanged(uuid: String, typeface: Typeface, fontName: String) {
        subtitleView.setSelectedStyle { it.url = fontName }
    }

    /** The "edit text" tab opens the text dialog. */
    override fun onTextEditHidden(uuid: String) {
        subtitleView.selectedTrack?.let { onTextChanged(uuid, it.textContent) }
    }

    override fun onTextConfirmed(uuid: String, scale: Float) {
        subtitleView.setSelectedStyle { it.textTransparency = scale }
        // OK ends the edit as deselecting does (the player's copy rendered anew, op 57); the text stays selected.
        subtitleView.selectTrack(uuid, 4, false)
        subtitleView.selectTrack(uuid, 4, true)
    }

    override fun onTouchDown() {}

    override fun onVolumeChanged(uuid: String, trackType: Int, volume: Float) {
        if (trackType == 0) trackController.setTrackVolume(uuid, -1, volume, false) else audioTrackManager.applyVolume(uuid, -1, volume, false)
    }

    override fun onTransitionChanged(uuid: String, type: Int, time: Float) {
        trackController.setTransition(uuid, type, time)
    }

    /**
     * Each edit becomes a record of the whole track state in the project's op table; the records
     * after the current one (undone edits) are dropped.
     */
    override fun onOperatingData(op: OpModule) {
        op.totalTrackData = JsonUtils.buildTotalTrackJson(trackController.videoTracks, audioTrackManager.audioTracks,
                pictureEditor.pictureTracks, subtitleView.tracks, videoView.width, videoView.height)
        val id = OpDbHelper.instance.insertOpRecord(op).toInt()
        val muster = MainConfig.instance.mainIndexMuster
        val index = MainConfig.instance.mainIndex
        muster.subList(if (index < 0) muster.size else index + 1, muster.size).clear()
        muster.add(id)
        MainConfig.instance.mainIndexMuster = muster
        MainConfig.instance.mainIndex = muster.size - 1
    }

    /**
     * Puts a restored state on the player: every track is cleared, then the state's tracks are
     * added again.
     */
    override fun onRedoUndo(cmdType: Int, uuid: String, filterType: Int, totalTrack: TotalTrack, flag: Boolean) {
        trackEditor.removeAllVideoTracks()
        trackController.videoTracks.clear()
        trackController.restoreTracks(totalTrack)
        syncSavedTracks()
        audioTrackManager.clearTracks()
        audioTrackManager.loadTracks(totalTrack.audioTracks)
        pictureEditor.loadPictureTracks(totalTrack.pictureTracks)
        subtitleView.setTracks(totalTrack.textTracks)
    }

    override fun notifyAudioTrackChanged(offset: Float, start: Float, duration: Float, uuid: String, trackType: Int, fadeChange: Boolean) {
        when (trackType) {
            2 -> audioTrackManager.updateTrackTime(offset, start, duration, uuid, fadeChange)
            3 -> pictureEditor.pictureTracks.firstOrNull { it.uuid == uuid }?.let {
                it.timeStart = (start * 1000).toLong()
                it.timeEnd = it.timeStart + (duration * 1000).toLong()
                trackEditor.updatePictureTrack(it)
            }
            4 -> subtitleView.setTrackTiming(uuid, duration, start)
        }
    }

    /** A trimmed clip: its start in the file and its duration, in seconds. */
    override fun notifyVideoTrimmed(start: Float, duration: Float, uuid: String, flag: Boolean) {
        trackController.videoTracks.firstOrNull { it.uuid == uuid }?.let {
            it.timeStart = (start * 1000).toLong()
            it.timeEnd = it.timeStart + (duration * 1000).toLong()
            trackEditor.modifyVideoTrack(uuid, it.timeStart, it.timeEnd, it.overlayDuration, it.overlayIndex)
        }
    }

    /** A clip moved from one place of the main track to another. */
    override fun notifyVideoMoved(fromIndex: Int, toIndex: Int) {
        val tracks = trackController.videoTracks
        if (fromIndex !in tracks.indices || toIndex !in tracks.indices) return
        val track = tracks.removeAt(fromIndex)
        tracks.add(toIndex, track)
        trackEditor.moveVideoTrack(track.uuid, fromIndex, toIndex)
        syncSavedTracks()
    }

    /** SaveActivity exports through the editor's player, which holds the tracks and is handed over. */
    private fun exportVideo() {
        if (!trackController.hasVideoTracks()) return
        startActivity(Intent(this, SaveActivity::class.java).putExtra("cmdEntity", ExportEntity().apply {
            durations = mediaController.duration
            sourceSize.width = videoView.width
            sourceSize.height = videoView.height
            videoTracks = ArrayList(mediaController.videoTrackList)
            audioTracks = ArrayList(mediaController.audioTrackList)
            pictureTracks = ArrayList(mediaController.imageTracks)
            title = CoverUtils.path
            // Read last: the export owns this player from here, and the editor makes a fresh one.
            playerId = mediaController.stripPlayer()
        }))
    }

    /** The clips in play order, as the saved project (SaveThumbnails) reads them. */
    private fun syncSavedTracks() {
        trackController.savedTracks.clear()
        trackController.savedTracks.addAll(trackController.videoTracks)
    }

    override fun notifyVideoCrop(isCrop: Float, isRotate: Float, isFlip: Float, mFlip: Float) {}

    companion object {
        private const val REQUEST_MEDIA = 100
        private const val REQUEST_MUSIC = 101
        private const val REQUEST_PICTURE = 102

        fun refreshTracks(activity: MainActivity) {
            activity.trackController.refreshFilters()
            activity.audioTrackManager.syncAudioFilters()
        }

        fun getPlayOrPauseImage(activity: MainActivity): ImageView = activity.playOrPauseImage

        fun getVideoEditController(activity: MainActivity): HomeViewController = activity.viewController

        fun getOperatingTrackController(activity: MainActivity): TrackEditor = activity.trackEditor

        fun getPlayTimeView(activity: MainActivity): TextView = activity.playTimeView

        fun isPaused(activity: MainActivity): Boolean = activity.paused

        /**
         * Finishes TrackController.restoreTracks once the surface has the restored size.
         */
        fun syncTracksOnWindowChange(activity: MainActivity) {
            val controller = activity.trackController
            if (controller.fitted) {
                controller.fitted = false
                activity.trackEditor.addVideoTracks(controller.videoTracks)
                controller.videoTracks.forEach { activity.trackEditor.setVideoRotation(it.uuid, it.videoRotate) }
            }
        }

        /**
         * On leaving the editor, the project keeps its first clip as video path and cover.
         */
        fun saveProjectCover(activity: MainActivity) {
            val tracks = ArrayList(activity.trackController.savedTracks)
            if (tracks.isNotEmpty()) activity.doAsync(SaveThumbnails(ProjectManageDbHelper.instance.queryProjects(), tracks))
        }
    }
}
