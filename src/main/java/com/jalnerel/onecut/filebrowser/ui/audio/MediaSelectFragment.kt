/*
 * Shows a device's videos, photos or both in one container, with a radio group to switch between
 * three child list fragments and pull-to-refresh to rescan storage. The string mediaType picks the
 * visible child, and updateFragment hides every known child and then adds or shows that one in a
 * single transaction. A refresh starts a FileScanManager scan with this fragment as listener,
 * either from the external storage root when position is 0 or from the folder of the first entry
 * in the activity's allMediaList. Scan results rebuild the activity's lists, and then the action
 * "action_media_video_fragment" is broadcast. The ACTION_MEDIA_SELECT_UPDATE broadcast sets
 * position and sends that action again. isScanning and the activity's scanning flag decide whether
 * the refresh spinner shows on resume.
 */
package com.jalnerel.onecut.filebrowser.ui.audio

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.util.ArrayMap
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.AppUrls
import com.jalnerel.onecut.filebrowser.base.BaseFragment
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.file.manager.FileScanManager
import com.jalnerel.onecut.filebrowser.file.manager.listener.ScanListener
import com.jalnerel.onecut.filebrowser.ui.VideoPhotoActivity
import com.picas.onecut.R
import java.io.File

/**
 * Acts as its own refresh, radio-change, broadcast and scan listener; mediaType must be "videos",
 * "photos" or "all", since any other value hides every child and shows none.
 */
class MediaSelectFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, RadioGroup.OnCheckedChangeListener, ScanListener {

    /**
     * Cast in onCreate, so hosting this fragment in any other activity throws ClassCastException
     * there.
     */
    private lateinit var mActivity: VideoPhotoActivity
    private lateinit var mFragmentManager: FragmentManager
    /**
     * Public but set only in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mRadioGroup: RadioGroup
    private lateinit var videoButton: RadioButton
    private lateinit var photoButton: RadioButton
    private lateinit var allButton: RadioButton
    /**
     * 0 means whole-storage scope; any other value comes from the update broadcast's "position"
     * extra, which defaults to 0 when absent.
     */
    private var position = 0
    private lateinit var swipeLayout: SwipeRefreshLayout
    /**
     * True from onScanStart until the result, complete or cancel callback; onDestroy cancels the
     * scan only while this is set.
     */
    private var isScanning = false
    /**
     * Each child stays null until first shown or recovered from the child fragment manager in
     * onCreate.
     */
    var videoFragment: VideoFragment? = null
    var photoFragment: MediaPhotoFragment? = null
    var allFragment: MediaAllFragment?=null
    var mediaType = "videos"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as VideoPhotoActivity
        mFragmentManager = childFragmentManager
        subscribe(ACTION_MEDIA_SELECT_UPDATE)
        // After the fragment is recreated, the child manager restores earlier children; adopting
        // them here keeps updateFragment from adding a second copy to the container.
        for (f in mFragmentManager.fragments) {
            when (f) {
                is VideoFragment -> videoFragment = f
                is MediaAllFragment -> allFragment = f
                is MediaPhotoFragment -> photoFragment = f
            }
        }
        // Runs before onCreateView, which is fine because it only commits a transaction into the
        // container and touches none of the lateinit views.
        updateFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout: View = inflater.inflate(R.layout.fragment_media_select, container, false)
        mRadioGroup = layout.findViewById(R.id.media_select_rg)
        mRadioGroup.setOnCheckedChangeListener(this)
        videoButton = layout.findViewById(R.id.media_select_video_rb)
        photoButton = layout.findViewById(R.id.media_select_photo_rb)
        allButton = layout.findViewById(R.id.media_select_all_rb)
        swipeLayout = layout.findViewById(R.id.media_select_fragment_swipe)
        // The spinner uses the accent colour; the layout must already hold the swipe view because
        // the scan callbacks read swipeLayout.
        swipeLayout.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.colorAccent))
        swipeLayout.setOnRefreshListener(this)
        return layout
    }

    override fun onResume() {
        super.onResume()
        // Keeps the spinner running while either this fragment or the activity reports a scan, and
        // hides it otherwise.
        if (isScanning || mActivity.scanning) {
            this.swipeLayout.isRefreshing = true
        } else if (!isScanning && !mActivity.scanning) {
            swipeLayout.isRefreshing = false
        }
    }
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Each branch colours the chosen button white and the other two with text_color. It
        // reloads the chosen child's adapter only if that child already exists, because a first
        // selection creates a fresh child in updateFragment.
        when (checkedId) {
            R.id.media_select_video_rb -> {
                mediaType = "videos"
                videoButton.setTextColor(Color.WHITE)
                photoButton.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color))
                allButton.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color))
                videoFragment?.adapter?.reloadData()
            }
            R.id.media_select_photo_rb -> {
                mediaType = "photos"
                videoButton.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color))
                photoButton.setTextColor(Color.WHITE)
                allButton.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color))

                photoFragment?.adapter?.reloadData()
            }
            R.id.media_select_all_rb -> {
                mediaType = "all"
                videoButton.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color))
                photoButton.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color))
                allButton.setTextColor(Color.WHITE)
                allFragment?.adapter?.reloadData()
            }
        }
        val addTv = mActivity.addTv
       // Switching tabs also hides the activity's addTv if it is showing.
       if(addTv.visibility == View.VISIBLE){
           addTv.visibility = View.GONE
       }
        updateFragment()
    }


    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_MEDIA_SELECT_UPDATE -> {
                // A missing extra resets position to 0, so the next refresh scans the whole
                // storage root.
                position = intent.getIntExtra("position",0)
                updateFragment()
                // The rebroadcast happens only for the three known media types.
                when(mediaType) {
                    "videos", "all", "photos" -> AppEventBroadcaster.sendAction("action_media_video_fragment")
                }
                if (swipeLayout.isRefreshing) {
                    swipeLayout.isRefreshing = false
                }
            }
        }
    }

    /**
     * Example: on the first switch from videos to photos, the video child is hidden and a new
     * MediaPhotoFragment is added; on later switches the existing child is shown instead.
     */
    private fun updateFragment() {
        val fragmentTransaction = mFragmentManager.beginTransaction()
        hideFragments(fragmentTransaction)
        when (mediaType) {
            "videos" -> {
                if (videoFragment == null) {
                    videoFragment = VideoFragment()
                    fragmentTransaction.add(R.id.media_select_fragment_container, videoFragment!!)
                } else {
                    fragmentTransaction.show(videoFragment!!)
                }
            }
            "photos" -> {
                if (photoFragment == null) {
                    photoFragment = MediaPhotoFragment()
                    fragmentTransaction.add(R.id.media_select_fragment_container, photoFragment!!)
                } else {
                    fragmentTransaction.show(photoFragment!!)
                }
            }
            "all" -> {
                if (allFragment == null) {
                    allFragment = MediaAllFragment()
                    fragmentTransaction.add(R.id.media_select_fragment_container, allFragment!!)
                } else {
                    fragmentTransaction.show(allFragment!!)
                }
            }

        }
        // Commits even after the state is saved, so a broadcast that arrives while paused can
        // still swap children; such a change may be lost if the state is restored.
        fragmentTransaction.commitAllowingStateLoss()
    }

    private fun hideFragments(transaction: FragmentTransaction) {
        videoFragment?.let { transaction.hide(it) }
        photoFragment?.let { transaction.hide(it) }
        allFragment?.let{transaction.hide(it)}
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops broadcast delivery once the fragment is gone, matching the subscribe in onCreate.
        unsubscribe(MediaSelectFragment.ACTION_MEDIA_SELECT_UPDATE)
        if (isScanning){
            FileScanManager.manager.cancel()
        }
    }

    override fun onRefresh() {
        if(position == 0){
            //全部文件在SD卡根目录扫描
            FileScanManager.manager.startScan(0,
                    Environment.getExternalStorageDirectory(), false, this)
        }else{
            //点击某个文件夹的刷新，在该文件夹扫描
            if(mActivity.allMediaList.isEmpty()){
                Toast.makeText(mActivity,R.string.file_refresh_fail,Toast.LENGTH_SHORT).show()
                return
            }
            // The scan root is the parent folder of the first entry in the activity's
            // allMediaList, and the call passes true where the whole-storage scan passes false.
            FileScanManager.manager.startScan(0,File(mActivity.allMediaList[0].filePath).parentFile, true, this)
        }
    }

    companion object {
        const val ACTION_MEDIA_SELECT_UPDATE = "action_media_select_data"
    }

    override fun onScanStart() {
        // Read by onResume and onDestroy to decide the spinner and cancellation.
        isScanning = true
    }

    override fun onScanComplete() {
        LogWriter.writeMessage("zl-MediaSelectFragment--")
        // Clears the flag and the spinner; the result itself is handled by onScanResult.
        isScanning = false
        if (swipeLayout.isRefreshing){
            swipeLayout.isRefreshing = false
        }
    }

    override fun onScanProgress() {

    }

    // Called on a scan thread with lists the scanner clears afterwards: copies go to the UI thread,
    // which owns the activity's lists.
    override fun onScanResult(pairList: ArrayList<ArrayMap<String, Any>>, mediaList: ArrayList<FileEntity>) {
        val groups = ArrayList(pairList)
        val media = ArrayList(mediaList)
        mActivity.runOnUiThread { showScanResult(groups, media) }
    }

    private fun showScanResult(pairList: ArrayList<ArrayMap<String, Any>>, mediaList: ArrayList<FileEntity>) {
        LogWriter.writeMessage("zl-MediaSelectFragment--")
        LogWriter.writeMessage("zl-MediaSelectFragment--")
        // Also clears the flag here, so the state is reset even if no completion callback follows.
        isScanning = false


        // Runs on the UI thread (posted by onScanResult), like the list updates below.
        mActivity.runOnUiThread{
            if (swipeLayout.isRefreshing){
                swipeLayout.isRefreshing = false
            }
            Toast.makeText(mActivity,R.string.file_refresh_finish,Toast.LENGTH_SHORT).show()
        }
        // An empty result keeps the previous lists untouched; only the spinner and toast update.
        if(mediaList.isEmpty()){
            return
        }

        // Only a whole-storage scan rebuilds the folder groups. Example: three folder groups from
        // the scan become four in both AppUrls.pairList and the activity's mediaList, with "My
        // Files" first.
        if(position == 0){
            AppUrls.pairList.clear()
            val myFilePair = ArrayMap<String, Any>()
            val myFileMediaList = ArrayList<FileEntity>()
            // A separate copy, so placeholders appended to mediaList in the "all" branch never
            // reach the "My Files" group.
            myFileMediaList.addAll(mediaList)
            myFilePair.put("directory_name", "My Files")
            myFilePair.put("media_type",myFileMediaList)

            // pairList is the copy made in onScanResult, so inserting here leaves the scanner's
            // list alone.
            pairList.add(0, myFilePair)

            AppUrls.pairList.addAll(pairList)
            mActivity.mediaList.clear()
            mActivity.mediaList.addAll(pairList)
        }

        val list = ArrayList<FileEntity>()
        // Only the list for the current mediaType is rebuilt; the other two keep their earlier
        // contents until a scan runs under their tab.
        when(mediaType){

            "videos" ->{
                mActivity.videoList.clear()
                for (fileEntity in mediaList){
                    // Entries with isVideo true go to videos; every other entry counts as a photo.
                    if(fileEntity.isVideo){
                        list.add(fileEntity)
                    }
                }
                // Example: five videos produce a videoList of nine entries, the last four being
                // placeholders.
                mActivity.videoList.addAll(addPlaceholderItems(list))
                AppEventBroadcaster.sendAction("action_media_video_fragment")
                return
            }
            "photos" ->{
                mActivity.photoList.clear()
                for (fileEntity in mediaList){
                    if(!fileEntity.isVideo){
                        list.add(fileEntity)
                    }
                }
                mActivity.photoList.addAll(addPlaceholderItems(list))
                AppEventBroadcaster.sendAction("action_media_video_fragment")
                return
            }
            "all" -> {
                mActivity.allMediaList.clear()
                // mediaList is passed directly, so the placeholders are appended to this copy as
                // well.
                mActivity.allMediaList.addAll(addPlaceholderItems(mediaList))
                AppEventBroadcaster.sendAction("action_media_video_fragment")
            }

        }
    }

    // Appends four empty entries to the list, unless it is empty or already ends with one
    private fun addPlaceholderItems(list: ArrayList<FileEntity>): ArrayList<FileEntity> {
        if (list.isEmpty()) {
            return list
        }
        if (list[list.size - 1].duration == "00:00" && list[list.size - 1].filePath == "") {
            return list
        }
        // One instance is added four times, so all four slots refer to the same object; a second
        // call on the same list returns it unchanged because the last entry matches these fields.
        val placeholder = FileEntity()
        placeholder.duration = "00:00"
        placeholder.filePath = ""
        for (i in 0 until 4) {
            list.add(placeholder)
        }
        return list
    }

    override fun onScanCancel() {
        LogWriter.errorWithTag("zl-MediaSelectFragment--","onError()")
        isScanning = false
        // A cancelled scan shows the failure toast, leaves every list unchanged and stops the
        // spinner.
        Toast.makeText(mActivity,R.string.file_refresh_fail,Toast.LENGTH_SHORT).show()
        if (swipeLayout.isRefreshing){
            swipeLayout.isRefreshing = false
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
