/*
 * Lists local audio files and lets one row at a time play through a native player created in init.
 * Tapping a row's play icon calls togglePlay. It either pauses or resumes the current row, or it
 * loads a new file on a background thread and starts it on the UI thread. playingPosition and
 * playIcons track which row's icon to switch. Tapping a row's action text hands that file back to
 * the calling activity. release destroys the player and zeroes the handle, and pending loads and
 * plays then skip their work.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.filebrowser.file.entity.AudioEntity
import com.jalnerel.onecut.filebrowser.tool.FormatUtil
import com.jalnerel.onecut.filebrowser.ui.LocalAudioActivity
import com.jalnerel.onecut.nativelib.FFmpeg
import com.picas.onecut.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

internal class LocalAudioAdapter(val activity: LocalAudioActivity, values: ArrayList<AudioEntity>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read by togglePlay at index playingPosition to switch that row's icon, and filled from
     * onBindViewHolder.
     */
    private val playIcons = ArrayList<ImageView>()
    private val player = FFmpeg.audioPlayer2;

    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    /**
     * Copied from the constructor argument, so later changes to the caller's list do not reach the
     * adapter; setItems replaces the contents instead.
     */
    private val items = ArrayList<AudioEntity>(values)

    /**
     * -1 means no row is selected. It is set before the async load finishes, so a quick second tap
     * on the same row takes the pause/resume branch.
     */
    private var playingPosition: Int = -1
    /**
     * 0 means no player. createPlayer's result is kept here and release resets it to 0. The async
     * load and play in togglePlay check that it is positive first.
     */
    private var playerHandle: Long = 0;

    init {
        playerHandle = player.createPlayer(LoggingPlayerCallback())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.ad, parent, false)
        return ViewHolder(itemView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val playView: ImageView = itemView.findViewById<ImageView>(R.id.b2)
        val nameView: TextView = itemView.findViewById<TextView>(R.id.b1)
        val detailView: TextView = itemView.findViewById<TextView>(R.id.az)
        val actionView: TextView = itemView.findViewById<TextView>(R.id.b3)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            putAt(playIcons, position, holder.playView)
            val info = items[position]
            holder.nameView.text = info.title
            // durationMs and fileSize each go through FormatUtil and are joined as "<time> ·
            // <size>".
            holder.detailView.text = FormatUtil.formatTime(info.durationMs) + " · " + FormatUtil.formatSize(info.fileSize.toLong())
            holder.playView.setOnClickListener(PlayClickListener(this, position, info))
            holder.actionView.setOnClickListener(ShareClickListener(this, info))
        }
    }

    override fun getItemCount(): Int {
        return items.size;
    }

    public fun setItems(list: ArrayList<AudioEntity>) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
        LogWriter.d(TAG)
    }

    /**
     * Synchronized on the adapter, the same lock the background load takes, so the player cannot
     * be destroyed while a load is running on it.
     */
    @Synchronized
    public fun release() {
        if (playerHandle > 0) {
            FFmpeg.audioPlayer2.destroyPlayer(playerHandle)
            playerHandle = 0;
        }
    }

    internal fun togglePlay(position: Int, entity: AudioEntity) {
        // Same row tapped again: only when isIdle returns nonzero does isPlaying's result choose
        // between pause with icon a9 and play with icon a7; otherwise the tap does nothing.
        if (playingPosition == position) {
            if (player.isIdle(playerHandle) != 0) {
                if (player.isPlaying(playerHandle) == 0) {
                    player.pause(playerHandle)
                    playIcons[playingPosition].setImageResource(R.mipmap.a9)
                } else {
                    player.play(playerHandle)
                    playIcons[playingPosition].setImageResource(R.mipmap.a7)
                }
            }
        } else {
            val path = entity.filePath;
            // An empty path skips the existence check and goes on to load. A non-empty path to a
            // missing file shows the failure toast and leaves the current selection untouched.
            if (path.length > 0 && !File(path).exists()) {
                Toast.makeText(activity, R.string.audio_play_fail_tip, Toast.LENGTH_SHORT).show();
                return
            }
            LogWriter.d(TAG)

            // Resets the previous row's icon to a9 before switching rows; the old track is not
            // paused here, and the new load reuses the same player handle.
            if (playingPosition >= 0) {
                playIcons[playingPosition].setImageResource(R.mipmap.a9)
            }

            playingPosition = position

            // Load the file on a background thread, then start playback on the UI thread.
            doAsync {
                var ret: Int = -1;
                // Locks the adapter so release cannot destroy the player mid-load; ret stays -1
                // when the handle is already 0.
                synchronized(this@LocalAudioAdapter) {
                    if (playerHandle > 0) {
                        ret = player.load(playerHandle, path);
                    }
                }

                uiThread {
                    // Checked again because release may have run while the file loaded; in that
                    // case nothing is shown.
                    if (playerHandle > 0) {
                        if (ret <= 0) {
                            // Only clears the selection if no other row was tapped while this load
                            // ran, so a newer selection is kept.
                            if (playingPosition == position) {
                                playingPosition = -1
                            }
                            Toast.makeText(activity, R.string.audio_play_fail_tip, Toast.LENGTH_SHORT).show();
                        } else {
                            val error = player.play(playerHandle)
                            if (error < 0) {
                                Toast.makeText(activity, R.string.audio_play_fail_tip, Toast.LENGTH_SHORT).show();
                            } else {
                                // Uses playingPosition rather than position, so if another row was
                                // tapped meanwhile, that row's icon is the one set.
                                playIcons[playingPosition].setImageResource(R.mipmap.a7)
                            }
                        }
                    }
                }
            }
        }
    }

    // Each position gets its own view type.
    override fun getItemViewType(position: Int): Int {
        // Because holders are only reused for the same view type, a holder is never rebound to a
        // different position.
        return position
    }

    companion object {
        private const val TAG = "zl-LocalAudioAdapter--"
    }

}
