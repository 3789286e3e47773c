/*
 * Shows media files as a RecyclerView grid of thumbnails with a duration badge and a selection
 * overlay, and reports taps by position to an optional listener. Selection lives in two structures
 * that callers must keep in step: selectedMap decides per position whether the check overlay
 * shows, and selectedPositions keeps the order of picks, which drives the number on the check box
 * and getSelectedMediaList. setData and reloadData reset both before redrawing, while
 * toggleSelected, addSelected and removeSelected only change state, so the caller must refresh
 * rows itself. Images load through Glide with a file-based signature; videos with no known
 * duration are decoded through FFmpeg while binding.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.MediaStoreSignature
import com.syretor.android.framework.util2.logE
import com.syretor.android.framework.util2.logW
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.tool.FormatUtil
import com.jalnerel.onecut.nativelib.FFmpeg
import com.picas.onecut.R
import java.io.File

@SuppressLint("NewApi")
class MediaShowAdapter(private val activity: Activity, var items: ArrayList<FileEntity>, private val listener: OnItemClickListener?) : RecyclerView.Adapter<MediaShowAdapter.ViewHolder>() {

    private val logTag = "zl-MediaShowAdapter--"

    /**
     * Keyed by adapter position; a missing key counts as unselected when binding, but
     * toggleSelected needs the key to exist.
     */
    var selectedMap = ArrayMap<Int, Boolean>()
    /**
     * Positions in pick order; a position's index here plus one is the number shown on its check
     * box.
     */
    var selectedPositions = mutableListOf<Int>()
    val checkedPositions = ArrayList<Int>()

    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(activity)
        if (items.isNotEmpty()) {
            resetCheckStates()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.b7, parent, false)

        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = items[position]

        var time = item.duration

        // A preview frame and the duration are read synchronously through FFmpeg; the formatted
        // time is used for this bind only and is not written back to the item here.
        if (item.isVideo && time == "00:00") { //video,has not read duration
            val bm = FFmpeg.getUtils2().getVideoPreviewFrame(item.filePath)
            if (bm != null) {
                holder.thumbnailView.setImageBitmap(bm)
            } else {
                holder.thumbnailView.setImageResource(R.mipmap.t)
            }

            time = FormatUtil.formatTime(FFmpeg.getUtils2().getVideoDuration(item.filePath))

            "itemPath:${item.filePath}---time:$time".logW("MediaShowAdapter")
        } else {

            // Glide's cache key includes the signature from buildSignatureOptions.
            Glide.with(activity).load(item.filePath).apply(buildSignatureOptions(item.filePath)).into(holder.thumbnailView)

        }

        // Both "0" and "00:00" count as no duration and hide the badge; any other text is shown.
        if (time != "0" && time != "00:00") {
            if (holder.timeLayout.visibility == View.GONE) {
                holder.timeLayout.visibility = View.VISIBLE
            }
            holder.timeText.text = time
        } else { //has no duration,hide
            if (holder.timeLayout.visibility == View.VISIBLE) holder.timeLayout.visibility = View.GONE
        }

        holder.itemView.tag = item
        // The handler captures the position at bind time, so a click reports the position this row
        // had when last bound.
        holder.itemView.setOnClickListener(ItemClickHandler(item, position))

        val selected = selectedMap[position]

        // Comparing with true also hides the overlay when the position has no entry.
        holder.checkedLayout.visibility = if (selected == true) View.VISIBLE else View.GONE

        // With selectedPositions [4, 1, 7], position 1 is at index 1, so the box reads "2"; when
        // the position is absent the text is left as it was.
        val positionNum = selectedPositions.lastIndexOf(position)

        if (positionNum != -1) holder.checkBox.text = (positionNum + 1).toString()

    }

    inner class ViewHolder(val v: View) : RecyclerView.ViewHolder(v) {

        val thumbnailView: ImageView = itemView.findViewById(R.id.g7)

        val timeLayout: RelativeLayout = itemView.findViewById(R.id.g8)

        val timeText: TextView = itemView.findViewById(R.id.g9)

        val checkedLayout: RelativeLayout = itemView.findViewById(R.id.g6)

        val checkBox: CheckBox = itemView.findViewById(R.id.g5)
    }

    /**
     * Swaps in the new list, clears every selection structure and redraws; any exception along the
     * way is logged, not thrown.
     */
    @Synchronized
    fun setData(itemList: ArrayList<FileEntity>) {
        this.items = itemList

        try {
            resetCheckStates()

            clearSelectedPositions()

            checkedPositions.clear()

            markAllUnchecked()

            notifyDataSetChanged()
        } catch (e1: Exception) {
            logTag.logE("setData():$e1")
        }

    }

    fun reloadData() {
        resetCheckStates()

        clearSelectedPositions()

        checkedPositions.clear()

        markAllUnchecked()

        notifyDataSetChanged()
    }

    private fun markAllUnchecked() {
        if (items.isNotEmpty()) {
            for (i in 0 until items.size) {
                markUnchecked(i)
            }
        }
    }

    /**
     * Writes false for positions 0 until items.size; keys at or above that size from a longer
     * earlier list are kept.
     */
    fun resetCheckStates() {
        for (i in 0 until items.size) {
            markUnchecked(i)
        }
    }

    private fun markUnchecked(position: Int) {
        selectedMap[position] = false
    }

    private fun clearSelectedPositions() {
        if (selectedPositions.isNotEmpty()) {
            selectedPositions.clear()
        }
    }

    fun addSelected(position: Int) {
        selectedPositions.add(position)
    }

    /**
     * Removes the value position, not the element at that index, because on a list of Int Kotlin
     * resolves remove to remove(element).
     */
    fun removeSelected(position: Int) {
        selectedPositions.remove(position)
    }

    fun toggleSelected(position: Int) {
        // Throws NullPointerException if resetCheckStates never seeded this position.
        selectedMap[position] = !selectedMap[position]!!
    }

    /**
     * Builds the result in pick order, skipping positions beyond the current items.
     */
    fun getSelectedMediaList(): ArrayList<FileEntity> {

        val selectedList = ArrayList<FileEntity>()

        selectedPositions.forEach {
            "getSelectMediaList()---position:$it".logW(logTag)
            if (it < items.size) {
                selectedList.add(items[it])
            }
        }

        return selectedList
    }

    private inner class ItemClickHandler(private val item: FileEntity, private val position: Int) : View.OnClickListener {

        override fun onClick(v: View?) {
            listener?.onItemClick(position)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    companion object {

        /**
         * The text after the last dot, lowercased, is taken as the extension: "/dcim/Clip.MP4"
         * gives "mp4"; with no dot the whole path is used. File.lastModified returns 0 for a
         * missing file. On any exception the options come back without a signature.
         */
        private fun buildSignatureOptions(path: String): RequestOptions {

            val requestOptions = RequestOptions()
            try {
                val formatIndex = path.lastIndexOf(".") + 1
                var format = path.substring(formatIndex)
                format = format.lowercase()
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(format)

                val file = File(path)
                val fileLastModified = file.lastModified()
                val sign = MediaStoreSignature(mime, fileLastModified, 0)

                // signature built from mime type and last-modified time, so a changed file is not taken from the cache
                requestOptions.signature(sign)

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return requestOptions
        }

    }

}
