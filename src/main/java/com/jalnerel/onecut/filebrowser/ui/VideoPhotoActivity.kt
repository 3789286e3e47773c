/*
 * Lets the user pick photos or videos and returns the picks to the caller. Media comes either from
 * groups cached in AppUrls.pairList or from a fresh scan of external storage that reports through
 * the ScanListener callbacks. Each group is an ArrayMap with a "directory_name" and a "media_type"
 * file list, and index 0 holds every file under "My Files". The chosen group is split into the
 * video, photo and all lists that the tabs read. An "action_media_select_data" broadcast carrying
 * the group position then tells listeners to refresh.
 */
package com.jalnerel.onecut.filebrowser.ui

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.util.ArrayMap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.util.Utils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.AppUrls
import com.jalnerel.onecut.filebrowser.base.BaseActivity
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.file.filter.FileTimeComparator
import com.jalnerel.onecut.filebrowser.file.manager.FileScanManager
import com.jalnerel.onecut.filebrowser.file.manager.listener.ScanListener
import com.jalnerel.onecut.filebrowser.ui.audio.MediaDirectoryFragment
import com.jalnerel.onecut.filebrowser.ui.audio.MediaSelectFragment
import com.picas.onecut.R
import java.util.Collections

class VideoPhotoActivity : BaseActivity(), ScanListener {

    private lateinit var mFragmentManager: FragmentManager
    private var directoryFragment: MediaDirectoryFragment? = null
    private var mediaFragment: MediaSelectFragment? = null
    /**
     * Groups in display order; the "position" extra in broadcasts indexes into this list, and 0 is
     * always "My Files".
     */
    var mediaList = ArrayList<ArrayMap<String, Any>>()
    /**
     * Filled only by distributeMedia, which appends, so each list must be cleared before a new
     * group is loaded.
     */
    var videoList = ArrayList<FileEntity>()
    var photoList = ArrayList<FileEntity>()
    var allMediaList = ArrayList<FileEntity>()
    private lateinit var titleIv: ImageView
    private lateinit var titleTv: TextView
    lateinit var addTv: TextView
    /**
     * True from onScanStart until a result or completion arrives; onDestroy cancels the scan only
     * while this is set.
     */
    var scanning = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFragmentManager = supportFragmentManager
        // Fragments restored after recreation are found by tag, so switchFragment shows them
        // instead of adding duplicates.
        mediaFragment = mFragmentManager.findFragmentByTag("media_select") as? MediaSelectFragment
        directoryFragment = mFragmentManager.findFragmentByTag("media_directory") as? MediaDirectoryFragment
        setContentView(R.layout.a_)
        switchFragment("media_select")
        AppEventBroadcaster.addListener("action_media_directory_item_data", receiverCallback)
        Utils.findView<RelativeLayout>(this, R.id.my).setOnClickListener { onBackPressed() }
        Utils.findView<LinearLayout>(this, R.id.n2).setOnClickListener { toggleDirectoryView() }
        titleTv = Utils.findView(this, R.id.n3)
        titleIv = Utils.findView(this, R.id.n1)
        addTv = Utils.findView(this, R.id.mx)
        addTv.setOnClickListener {
            val newMediaIds = ArrayList<FileEntity>()
            // The selection comes from the tab that matches mediaType; any other value leaves the
            // list empty, and the click then does nothing.
            when (mediaFragment!!.mediaType) {
                "photos" -> newMediaIds.addAll(mediaFragment!!.photoFragment!!.adapter.getSelectedMediaList())
                "videos" -> newMediaIds.addAll(mediaFragment!!.videoFragment!!.adapter.getSelectedMediaList())
                "all" -> newMediaIds.addAll(mediaFragment!!.allFragment!!.adapter.getSelectedMediaList())
            }
            // With nothing selected the activity stays open and sets no result.
            if (newMediaIds.isNotEmpty()) {
                val myIntent = Intent()
                myIntent.putParcelableArrayListExtra("video_photo_key", newMediaIds)
                setResult(Activity.RESULT_OK, myIntent)
                finish()
            }
        }
        StringBuilder("tempVideoPhotoList--size:").append(AppUrls.pairList.size)
        LogWriter.writeTagged("zl-VideoPhotoActivity--")
        // Reuses groups from an earlier scan; broadcasting position 0 makes listeners show all
        // media at once.
        if (AppUrls.pairList.isNotEmpty()) {
            mediaList.addAll(AppUrls.pairList)
            titleTv.text = "My Files"
            // Unchecked cast: under "media_type" each group stores its file list, not a type name.
            val mediaFiles = mediaList[0]["media_type"] as ArrayList<FileEntity>
            distributeMedia(mediaFiles)
            val intent = Intent()
            intent.action = "action_media_select_data"
            intent.putExtra("position", 0)
            AppEventBroadcaster.sendBroadcast(intent)
        } else {
            // start scanning
            val rootPath = Environment.getExternalStorageDirectory()
            // Scan results arrive later through onScanResult.
            FileScanManager.manager.startScan(0, rootPath, false, this)
        }
    }

    /**
     * Hides both fragments, then adds the requested one on first use or shows it afterwards, all
     * in one transaction; an unknown tag leaves both hidden.
     */
    private fun switchFragment(fragmentTag: String) {
        val beginTransaction = mFragmentManager.beginTransaction()
        hideFragments(beginTransaction)
        when (fragmentTag) {
            "media_select" -> {
                if (mediaFragment == null) {
                    mediaFragment = MediaSelectFragment()
                    beginTransaction.add(R.id.mz, mediaFragment!!, fragmentTag)
                } else {
                    beginTransaction.show(mediaFragment!!)
                }
            }
            "media_directory" -> if (directoryFragment == null) {
                directoryFragment = MediaDirectoryFragment()
                beginTransaction.disallowAddToBackStack()
                beginTransaction.add(R.id.mz, directoryFragment!!, fragmentTag)
            } else {
                beginTransaction.disallowAddToBackStack()
                beginTransaction.show(directoryFragment!!)
            }
            else -> {
            }
        }
        beginTransaction.commit()
    }

    private fun hideFragments(fragmentTransaction: FragmentTransaction) {
        if (directoryFragment != null) {
            fragmentTransaction.disallowAddToBackStack()
            fragmentTransaction.hide(directoryFragment!!)
        }
        if (mediaFragment != null) {
            fragmentTransaction.hide(mediaFragment!!)
        }
    }

    /**
     * 切换文件夹列表
     */
    private fun toggleDirectoryView() {
        // The arrow turns to -180 while the directory list is open and back to 0 when the
        // selection view returns.
        if (directoryFragment != null && directoryFragment!!.isVisible) {
            switchFragment("media_select")
            val rotateAnimator = ObjectAnimator.ofFloat(titleIv, "rotation", -180f, 0f)
            rotateAnimator.duration = 200
            rotateAnimator.start()
        } else {
            switchFragment("media_directory")
            val rotateAnimator = ObjectAnimator.ofFloat(titleIv, "rotation", 0f, -180f)
            rotateAnimator.duration = 200
            rotateAnimator.start()

            mediaFragment?.let {
                // Opening the directory list moves the selection view to its video tab and reloads
                // that adapter.
                it.mRadioGroup.check(R.id.media_select_video_rb)
                it.videoFragment!!.adapter.reloadData()
            }

            // A scan is cancelled only when cached groups already exist.
            if (AppUrls.pairList.isNotEmpty()) {
                FileScanManager.manager.cancel()
            }
        }
        // The add button is hidden on every toggle, whichever way it goes.
        if (addTv.visibility == View.VISIBLE) {
            addTv.visibility = View.GONE
        }
    }

    override fun onScanStart() {
        scanning = true
    }

    override fun onScanProgress() {}

    // Called on a scan thread with lists the scanner clears afterwards: copies go to the UI thread,
    // which owns the lists the tabs show.
    override fun onScanResult(tempList: ArrayList<ArrayMap<String, Any>>, mediaList: ArrayList<FileEntity>) {
        val groups = ArrayList(tempList)
        val media = ArrayList(mediaList)
        runOnUiThread { showScanResult(groups, media) }
    }

    /**
     * Prepends a "My Files" group holding a copy of all scanned media, so directory groups start
     * at position 1. The groups go both into this activity's list and into AppUrls.pairList, so a
     * later launch skips the scan.
     */
    private fun showScanResult(tempList: ArrayList<ArrayMap<String, Any>>, mediaList: ArrayList<FileEntity>) {
        StringBuilder("-------listSize:").append(tempList.size).append("--mediaListSize:").append(mediaList.size)
        LogWriter.writeMessage("zl-VideoPhotoActivity--")
        scanning = false

        val dataMap = ArrayMap<String, Any>()
        val list = ArrayList<FileEntity>()
        list.addAll(mediaList)
        dataMap.put("directory_name", "My Files")
        dataMap.put("media_type", list)
        tempList.add(0, dataMap)
        this.mediaList.addAll(tempList)
        AppUrls.pairList.addAll(tempList)
        // distributeMedia runs without clearing first, so it relies on the three lists still being
        // empty at this point.
        distributeMedia(mediaList)

        // This already runs on the UI thread, so the block executes immediately.
        runOnUiThread {
            titleTv.text = "My Files"
            val intent = Intent()
            intent.action = "action_media_select_data"
            intent.putExtra("position", 0)
            AppEventBroadcaster.sendBroadcast(intent)

            // Sent after the groups are stored, so any listener that reads them finds the full
            // list.
            AppEventBroadcaster.sendAction("action_media_directory")
        }
    }

    override fun onScanCancel() {
        LogWriter.errorWithTag("zl-VideoPhotoActivity--", "file scan fail!")
    }

    override fun onScanComplete() {
        scanning = false
    }

    /**
     * Reached when a directory is picked; "position" indexes mediaList, which includes "My Files"
     * at 0.
     */
    override fun onReceive(event: Intent) {
        val action = event.action ?: return
        if (action == "action_media_directory_item_data") {
            val position = event.getIntExtra("position", 0)
            val map = mediaList[position]
            val mediaFiles = map["media_type"] as ArrayList<FileEntity>
            // If sorting throws, the error is logged and the group keeps its current order.
            try {
                Collections.sort(mediaFiles, FileTimeComparator())
            } catch (e: Exception) {
                LogWriter.errorWithTag("zl-VideoPhotoActivity--", e.toString())
            }
            // Cleared first because distributeMedia appends, and stale entries and placeholders
            // would otherwise remain.
            videoList.clear()
            photoList.clear()
            allMediaList.clear()
            distributeMedia(mediaFiles)
            titleTv.text = map["directory_name"] as String
            // The directory list is visible at this point, so toggling closes it and returns to
            // the selection view.
            toggleDirectoryView()
            // Only the video adapter's checks are reset here, to match the video tab that toggling
            // selected.
            mediaFragment?.videoFragment?.adapter?.resetCheckStates()
            // The incoming intent is reused with a new action and the same position.
            event.action = "action_media_select_data"
            event.putExtra("position", position)
            AppEventBroadcaster.sendBroadcast(event)
        }
    }

    /**
     * Every entity goes into allMediaList, and anything not flagged as video counts as a photo.
     * For example, 3 videos and 2 photos give sizes 7, 6 and 9 after the four placeholders are
     * added.
     */
    private fun distributeMedia(mediaList: ArrayList<FileEntity>) {
        for (fileEntity in mediaList) {
            if (fileEntity.isVideo) {
                videoList.add(fileEntity)
                allMediaList.add(fileEntity)
            } else {
                photoList.add(fileEntity)
                allMediaList.add(fileEntity)
            }
        }
        padWithPlaceholders(videoList)
        padWithPlaceholders(photoList)
        padWithPlaceholders(allMediaList)
    }

    /**
     * An empty list gets no placeholders. If the last item already has the placeholder's duration
     * and path, the list was padded before and is returned unchanged, which stops padding from
     * piling up. The same placeholder instance is added four times, and the caller ignores the
     * return value.
     */
    private fun padWithPlaceholders(list: ArrayList<FileEntity>): ArrayList<FileEntity> {
        if (list.isEmpty()) {
            return list
        }
        if (list[list.size - 1].duration == "00:00" && list[list.size - 1].filePath == "") {
            return list
        }
        val placeholder = FileEntity()
        placeholder.duration = "00:00"
        placeholder.filePath = ""
        for (i in 0 until 4) {
            list.add(placeholder)
        }
        return list
    }

    /**
     * Back closes the directory list first; only from the selection view does it leave the
     * activity.
     */
    override fun onBackPressed() {
        if (directoryFragment != null && directoryFragment!!.isVisible) {
            switchFragment("media_select")
            ObjectAnimator.ofFloat(titleIv, "rotation", -180f, 0f).setDuration(200).start()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The listener is removed so broadcasts stop reaching this activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppEventBroadcaster.removeListener("action_media_directory_item_data", receiverCallback)
        mediaList.clear()
        if (scanning) {
            FileScanManager.manager.cancel()
        }
    }

    companion object

}
