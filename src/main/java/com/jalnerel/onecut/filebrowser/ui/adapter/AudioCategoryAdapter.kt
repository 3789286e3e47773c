/*
 * Shows a category's audio records as rows that can be previewed through a native player and
 * downloaded into a shared audio directory. Each bind stores the row's play icon, download icon
 * and name view by row index, and the playback and download code reads them back by that index.
 * Playback goes through one player handle: a tap stops the current track, loads the new path on a
 * background thread and starts it on the UI thread only if that row is still the latest tap.
 * Downloads run on a fixed pool and report to a Handler that updates the row's state label. Once a
 * file exists locally, tapping the label returns its path to the activity as the result and
 * finishes it.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.syretor.android.framework.network.DownloadResult
import com.syretor.android.framework.network.NetworkClient
import com.syretor.android.framework.network.download.DownloadCallback
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util2.NetworkChecker
import com.jalnerel.onecut.analytics.EventTracker
import com.jalnerel.onecut.filebrowser.tool.FormatUtil
import com.jalnerel.onecut.filebrowser.file.filter.AudioFileUtil
import com.jalnerel.onecut.filebrowser.ui.AudioCategoryActivity
import com.jalnerel.onecut.model.DownloadRecord
import com.jalnerel.onecut.nativelib.FFAudioPlayer
import com.jalnerel.onecut.nativelib.FFmpeg
import com.picas.onecut.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 类描述：每个分类下面音频列表,支持播放和下载的adapter，
 * 音频放到一个独立的目录
 */

/** Stores value at index, first filling any gap up to it, so a row's views sit at that row's index. */
internal fun <T> putAt(list: MutableList<T>, index: Int, value: T) {
    // For example, with size 2 and index 4 this adds three copies (size 5) and then sets index 4;
    // gap slots hold this same view until their own rows bind.
    while (list.size <= index) {
        list.add(value)
    }
    list[index] = value
}

/**
 * Keeps one player handle, one thread pool and index-keyed view lists for the adapter's lifetime;
 * release must be called once the adapter is done with them.
 */
class AudioCategoryAdapter(private val activity: AudioCategoryActivity, private var items: ArrayList<DownloadRecord>, private val categoryType: Int, private val listener: OnAudioDownloadedListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Per-row flag for whether the audio file is on disk, seeded from state == 1 and set to true
     * when a download succeeds; it decides whether the label offers "use" or "download".
     */
    private val existenceFiles = items.map { it.state == 1 }.toMutableList()

    /**
     * These three lists are indexed by row position and filled in onBindViewHolder, so a row must
     * be bound before any update method touches its index.
     */
    private val imgPlayList = ArrayList<ImageView>()
    private val imgDownloadList = ArrayList<ImageView>()
    private val tvNameList = ArrayList<TextView>()
    /**
     * Row indexes whose stop was requested while the player was not idle; each entry absorbs one
     * later onStop so that switching tracks does not reset the new playIndex.
     */
    private val waitingPlayIndexList = ArrayList<Int>()

    private val audioPlayer: FFAudioPlayer
    private val layoutInflater: LayoutInflater
    private val threadPool: ExecutorService

    /**
     * Message codes sent to handler by the download callback: FAIL = -1, PROGRESS = 1 and SUCCESS
     * = 0, assigned in init.
     */
    private val FAIL: Int
    private val PROGRESS: Int
    private val SUCCESS: Int

    /**
     * 当前播放的歌曲的下标
     */
    private var playIndex: Int = -1

    /**
     * 旋转动画
     */
    private var animator: ObjectAnimator? = null

    /**
     * 播放器句柄
     */
    private var playerHandle: Long = 0

    /**
     * Native player callbacks; stop, pause and resume adjust the current row's UI only when no
     * switch is pending in waitingPlayIndexList.
     */
    private val playerCallback = object : FFAudioPlayer.PlayerCallback {
        override fun onStart() {

            LogWriter.writeMessage("zl-AudioCategoryAdapter--")
        }

        override fun onStop() {
            LogWriter.writeMessage("zl-AudioCategoryAdapter--")

            // An empty list means a real stop of playIndex, so the row goes idle and playIndex
            // becomes -1; otherwise this stop came from a track switch and only the oldest pending
            // entry is dropped.
            if (waitingPlayIndexList.isEmpty()) {
                cancelRotation()
                updateIdleView(playIndex)
                playIndex = -1
            } else {
                // 跳过等待播放列表中的第一个下标
                waitingPlayIndexList.removeAt(0)
            }
        }

        override fun onPause() {

            if (waitingPlayIndexList.isEmpty()) {
                LogWriter.writeMessage("zl-AudioCategoryAdapter--")
                cancelRotation()
                updateIdleView(playIndex)
            }
        }

        override fun onResume() {
            if (waitingPlayIndexList.isEmpty()) {
                LogWriter.writeMessage("zl-AudioCategoryAdapter--")
                cancelRotation()
                updatePlayingView(playIndex)
            }
        }

        override fun onProgress(currentTime: Long, totalTime: Long) {
            LogWriter.writeMessage("zl-AudioCategoryAdapter--")
        }
    };


    /**
     * The player handle is created here and stays valid until release sets it to 0; load and the
     * UI-thread completion code check it is above 0 before using it.
     */
    init {
        audioPlayer = FFmpeg.getAudioPlayer2()
        playerHandle = audioPlayer.createPlayer(playerCallback)

        // One download thread per core, for example 8 concurrent downloads on an 8-core device;
        // further downloads queue.
        val processCount = Runtime.getRuntime().availableProcessors()
        threadPool = Executors.newFixedThreadPool(processCount)

        this.layoutInflater = LayoutInflater.from(activity)

        FAIL = -1
        PROGRESS = 1
        SUCCESS = 0
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.ad, parent, false)
        return AudioItemHolder(view)
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView reuses a holder
     * only at the position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * 更新正在播放的歌曲的ui
     *
     * @param startAnimator
     */
    private fun updatePlayingView(startAnimator: Boolean) {
        // Needs playIndex >= 0 and a bound row; it swaps in the playing icons and, when
        // startAnimator is true, builds a new endless 0–359° spin of the download icon lasting
        // 1000 ms per turn.
        val downloadIcon = imgDownloadList[playIndex]
        val index = playIndex
        imgDownloadList[index].setImageResource(R.mipmap.a5)
        imgPlayList[index].setImageResource(R.mipmap.a8)
        tvNameList[index].isFocusable = false
        tvNameList[index].isSelected = false
        if (startAnimator) {
            animator = ObjectAnimator.ofFloat(downloadIcon, "rotation", 0f, 359f)
            animator!!.duration = 1000
            animator!!.repeatCount = ObjectAnimator.INFINITE
        }
        // With startAnimator false this restarts the previous animator, which may be null if none
        // was ever built.
        if (animator != null) {
            animator!!.start()
        }
    }

    /**
     * 取消旋转动画
     */
    private fun cancelRotation() {
        if (animator != null) {
            animator!!.cancel()
        }
    }

    /**
     * 更新播放状态的ui
     *
     * @param index
     */
    private fun updatePlayingView(index: Int) {
        imgDownloadList[index].setImageResource(R.mipmap.a4)
        imgPlayList[index].setImageResource(R.mipmap.a6)
        tvNameList[index].isFocusable = true
        tvNameList[index].isSelected = true
    }

    /**
     * 更新空闲的ui状态
     *
     * @param index
     */
    private fun updateIdleView(index: Int) {
        imgDownloadList[index].setImageResource(R.mipmap.a4)
        imgPlayList[index].setImageResource(R.mipmap.a8)
        tvNameList[index].isFocusable = false
        tvNameList[index].isSelected = false
    }

    // 释放播放资源
    @Synchronized
    fun release() {
        // Synchronized with the background load in play, so the native player is never destroyed
        // while a load is in progress; a handle of 0 makes pending loads and UI callbacks skip the
        // player.
        if (playerHandle > 0) {
            FFmpeg.getAudioPlayer2().destroyPlayer(playerHandle)
            playerHandle = 0
        }
        // shutdown lets queued downloads finish but rejects new ones, so a tap on a download label
        // after release would throw on execute.
        threadPool.shutdown()
    }

    /**
     * 播放或暂停点击事件
     *
     * @param index
     * @param record
     */
    private fun play(index: Int, record: DownloadRecord) {
        // Same row again: when isIdle returns nonzero, a 0 from isPlaying leads to pause plus idle
        // icons; any other value leads to play plus playing icons.
        if (playIndex == index) {
            if (audioPlayer.isIdle(playerHandle) != 0) {
                if (audioPlayer.isPlaying(playerHandle) == 0) {
                    audioPlayer.pause(playerHandle)
                    updateIdleView(playIndex)
                } else {
                    audioPlayer.play(playerHandle)
                    updatePlayingView(playIndex)
                }
            }
        } else {
            // The local copy is looked up by record.extra; when it is missing and the network is
            // up, record.errorMessage is passed to the player as the path instead.
            var path = AudioFileUtil.getAudioDirPath() + record.extra + ".mp3"
            if (!File(path).exists()) {
                if (!NetworkChecker.isConnected()) {
                    Toast.makeText(activity, R.string.network_error_tip, Toast.LENGTH_SHORT).show()
                    return
                }

                LogWriter.writeMessage("zl-AudioCategoryAdapter--")

                path = record.errorMessage
            }

            LogWriter.writeMessage("zl-AudioCategoryAdapter--")

            // Stops the current row first; if the player was not idle, its index is queued so the
            // resulting onStop is absorbed rather than clearing the new playIndex.
            if (this.playIndex >= 0) {
                if (audioPlayer.isIdle(playerHandle) != 0) {
                    // 我们将正在播放的歌曲的下标添加到等待播放下标列表中
                    waitingPlayIndexList.add(this.playIndex)
                }

                audioPlayer.stop(playerHandle)
                // 取消旋转动画
                cancelRotation()
                updateIdleView(this.playIndex)
            }

            // 更新正在播放的歌曲下标
            this.playIndex = index

            updatePlayingView(true)
            // load may block, so it runs off the UI thread; index is captured so the result can be
            // checked against playIndex when it arrives.
            doAsync {
                var result = -1
                // Locks the adapter so release cannot destroy the handle between the check and the
                // load.
                synchronized(this@AudioCategoryAdapter) {
                    result = if (playerHandle > 0) audioPlayer.load(playerHandle, path) else -1
                }

                uiThread {
                    // Skips everything if release ran while the load was in progress.
                    if (playerHandle > 0) {
                        if (result <= 0) {
                            // A result of 0 or below is a failure; playIndex is cleared only if no
                            // other row was tapped meanwhile, but this row's icons return to idle
                            // either way.
                            if (playIndex == index) {
                                playIndex = -1
                            }
                            cancelRotation()
                            updateIdleView(index)
                            Toast.makeText(activity, R.string.audio_play_fail_tip, Toast.LENGTH_SHORT).show()
                        } else if (playIndex == index)
                        // 判断当前下标是否为最新用户点击的下标
                        {
                            // Stops the spin before playing; a negative play result shows a toast
                            // and leaves the playing icons unset.
                            cancelRotation()
                            if (audioPlayer.play(playerHandle) < 0) {
                                Toast.makeText(activity, R.string.audio_play_fail_tip, Toast.LENGTH_SHORT).show()
                            } else {
                                updatePlayingView(playIndex)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 一定要在子线程中执行下载操作
     *
     * @param record
     * @param txtState
     * @param index
     */
    private fun downLoadAudio(record: DownloadRecord, txtState: TextView, index: Int) {

        // 保存到音频目录下
        val callback = object : DownloadCallback {
            // Marks the row as present before posting SUCCESS, so a later bind or label tap treats
            // the file as downloaded.
            override fun onSuccess(file: File) {
                LogWriter.writeMessage("zl-AudioCategoryAdapter--")
                existenceFiles[index] = true
                val message = handler.obtainMessage(SUCCESS, txtState)
                message.sendToTarget()

                listener.onAudioDownloaded(record)
            }

            override fun onProgress(progress: Long, total: Long) {
                LogWriter.writeMessage("zl-AudioCategoryAdapter--")
                // Whole percent, e.g. 512 of 2048 bytes gives 25.
                val percent = (progress * 100.0 / total).toInt()
                handler.obtainMessage(PROGRESS, percent, 0, txtState).sendToTarget()
            }

            override fun onFailure(result: DownloadResult) {
                LogWriter.writeMessage("zl-AudioCategoryAdapter--")
                handler.obtainMessage(FAIL, txtState).sendToTarget()
            }
        }
        // The file is saved under the audio directory as named by record.extra, which is where
        // play and the "use" path look for it.
        NetworkClient.getInstance().download(record.errorMessage, AudioFileUtil.getAudioFile(record.extra), callback)
    }


    /**
     * Created with the Looper of the thread that builds the adapter; msg.obj is the row's state
     * label, and FAIL and SUCCESS make it clickable again after a download tap disabled it.
     */
    @SuppressLint("SetTextI18n")
    private val handler = Handler(Handler.Callback {msg ->
            val textView = msg.obj as TextView
            val what = msg.what
            if (what == FAIL) {
                textView.isClickable = true
                Toast.makeText(activity, R.string.audio_download_fail_tip, Toast.LENGTH_SHORT).show()
            } else if (what == PROGRESS) {
                textView.text = msg.arg1.toString() + "%"
            } else if (what == SUCCESS) {
                textView.isClickable = true
                textView.text = activity.getString(R.string.audio_category_item_use)
            }
            // Returning false leaves the message unhandled, so Handler.handleMessage also receives
            // it.
            false
        })

    override fun onBindViewHolder(newHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = newHolder as AudioItemHolder
        // Each bind stores the views at the row index. The update methods read them by row index.
        putAt(imgPlayList, position, holder.imgPlay)
        putAt(imgDownloadList, position, holder.imgDownload)
        putAt(tvNameList, position, holder.tvName)

        // Labels come from record.path; the detail line joins endTime as time, startTime as size
        // and progress with the meter unit.
        val record = items[position]
        holder.tvName.text = record.path
        holder.tvDetail.text = FormatUtil.formatTime(record.endTime) + " · " +
                FormatUtil.formatSize(record.startTime) + " · " +
                record.progress.toString() + activity.getString(R.string.audio_category_item_meter_unit)

        //默认播放icon
        updateIdleView(position)

        val textView = holder.txtState
        // The label reflects existenceFiles only, so a row whose file appeared after construction
        // through other means still shows "download".
        if (existenceFiles[position]) {
            textView.text = activity.getString(R.string.audio_category_item_use)
        } else {
            textView.text = activity.getString(R.string.audio_category_item_download)
        }

        // Listeners capture position and record at bind time; this is consistent because each
        // position has its own view type and holder.
        holder.imgPlay.setOnClickListener { play(position, record) }

        holder.txtState.setOnClickListener {
            // File present: logs analytics for categoryType 0 or 1 (any other type logs nothing),
            // then hands the file path back under "audio_key" and closes the activity.
            if (existenceFiles[position]) {

                val mCategoryInfo = activity.mReceiveCategoryInfo
                val versionCode = mCategoryInfo.versionCode.toString()
                when (categoryType) {
                    0 -> {
                        val selectBundle = Bundle()
                        selectBundle.putString("category", "conventional")
                        val tracker = EventTracker.getInstance()
                        tracker.firebaseAnalytics.logEvent(EventTracker.truncateName("add_music_$versionCode"), selectBundle)
                        tracker.logEvent("add_music")

                    }
                    1 -> {
                        val selectBundle = Bundle()
                        selectBundle.putString("category", "conventional")
                        val tracker = EventTracker.getInstance()
                        tracker.firebaseAnalytics.logEvent(EventTracker.truncateName("add_music_effect_$versionCode"), selectBundle)
                        tracker.logEvent("add_music_effect")
                    }
                }

                // Built the same way play looks up the local copy, so the returned path is the
                // downloaded file.
                val audioPath = AudioFileUtil.getAudioDirPath() + (record.extra) + ".mp3"
                val intent = Intent()
                intent.putExtra("audio_key", audioPath)

                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            } else {
                if (!NetworkChecker.isConnected()) {
                    Toast.makeText(activity, R.string.network_error_tip, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                LogWriter.writeMessage("zl-AudioCategoryAdapter--")

                // record.errorMessage is the download source; an empty one fails immediately with
                // a toast.
                if (TextUtils.isEmpty(record.errorMessage)) {
                    Toast.makeText(activity, R.string.audio_download_fail_tip, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Disabled to block a second download of the same row until the handler receives
                // FAIL or SUCCESS.
                holder.txtState.isClickable = false
                threadPool.execute { downLoadAudio(record, holder.txtState, position) }
            }
        }
    }

    /**
     * RecyclerView viewHolder
     */
    inner class AudioItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imgPlay: ImageView
        val imgDownload: ImageView
        val tvName: TextView
        val tvDetail: TextView
        val txtState: TextView

        /**
         * The five child views are looked up once per holder; the layout inflated in
         * onCreateViewHolder must contain all five ids.
         */
        init {
            this.imgPlay = view.findViewById(R.id.b2)
            this.imgDownload = view.findViewById(R.id.b0)
            this.tvName = view.findViewById(R.id.b1)
            this.tvDetail = view.findViewById(R.id.az)
            this.txtState = view.findViewById(R.id.b3)
        }
    }

    /**
     * 下载成功回调接口
     */
    interface OnAudioDownloadedListener {
        /**
         * 下载成功回调接口方法
         *
         * @param record
         */
        fun onAudioDownloaded(record: DownloadRecord)
    }

    companion object {
    }

}
