package com.jalnerel.onecut.filebrowser.ui.audio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syretor.android.framework.message.AppEventBroadcaster
import com.jalnerel.onecut.filebrowser.base.BaseFragment
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.ui.VideoPhotoActivity
import com.jalnerel.onecut.filebrowser.ui.adapter.DirectoryAdapter
import com.jalnerel.onecut.filebrowser.ui.directory.DirectoryInfo
import com.picas.onecut.R

/**
 * Folder list of the picker: one row per group of the activity's mediaList ("My Files" first).
 * A tap sends the group's position to the activity.
 */
class MediaDirectoryFragment : BaseFragment(), DirectoryAdapter.OnDirectoryClickListener {

    private val directories = ArrayList<DirectoryInfo>()
    private var adapter: DirectoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscribe("action_media_directory")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val recyclerView = inflater.inflate(R.layout.fragment_media_directory, container, false) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(activity)
        adapter = DirectoryAdapter(activity!!, directories, this)
        recyclerView.adapter = adapter
        loadDirectories()
        return recyclerView
    }

    override fun onReceive(context: Context, intent: Intent) {
        loadDirectories()
    }

    private fun loadDirectories() {
        directories.clear()
        for (group in (activity as VideoPhotoActivity).mediaList) {
            // Placeholders have an empty path and are not counted.
            val files = (group["media_type"] as ArrayList<FileEntity>).filter { it.filePath.isNotEmpty() }
            directories.add(DirectoryInfo(group["directory_name"] as String, files.size, files.firstOrNull()?.filePath ?: ""))
        }
        adapter?.notifyDataSetChanged()
    }

    override fun onItemClick(position: Int) {
        AppEventBroadcaster.sendBroadcast(Intent("action_media_directory_item_data").putExtra("position", position))
    }

    override fun onDestroy() {
        super.onDestroy()
        unsubscribe("action_media_directory")
    }
}
