/*
 * Picks one picture in two stages inside a single RecyclerView: first a two-column grid of albums,
 * then a three-column grid of the pictures in the tapped album. The presenter hands over the album
 * list through showPictures. Tapping an album stores its position in selectedPosition and
 * scrollPosition, then builds the picture list from the presenter's buckets. The showingAlbums
 * flag decides what back does: from an album's pictures it cancels their loads and rebuilds the
 * album grid at the stored scroll position, and from the album grid it closes the screen. Tapping
 * a picture hands it to PictureSelectListener, which returns its path.
 */
package com.jalnerel.onecut.setting.feedback.ui

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.syretor.android.framework.ui.activity.ActivityController
import com.syretor.android.framework.ui.activity.SyretorMVPActivity
import com.jalnerel.onecut.setting.feedback.album.AlbumAdapter
import com.jalnerel.onecut.setting.feedback.album.PictureAdapter
import com.jalnerel.onecut.setting.feedback.picture.Bucket
import com.jalnerel.onecut.setting.feedback.picture.ImageEntity
import com.jalnerel.onecut.setting.feedback.picture.ModifiedTimeComparator
import com.jalnerel.onecut.setting.feedback.presenter.PicSelectPresenter
import com.jalnerel.onecut.setting.feedback.view.ImageListView
import com.picas.onecut.R
import java.util.ArrayList
import java.util.Collections

class BasePicSelectActivity : SyretorMVPActivity(), ImageListView {
    lateinit var textView: TextView
    private lateinit var imageInfoList: ArrayList<Bucket>
    private lateinit var presenter: PicSelectPresenter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private var albumAdapter: AlbumAdapter? = null
    private var selectedPosition: Int = 0
    private var scrollPosition: Int = 0
    private lateinit var title: TextView
    private lateinit var pictureAdapter: PictureAdapter

    // true while the album grid is shown, false while the pictures of one album are shown
    private var showingAlbums = true

    /**
     * The presenter is also kept in a field because getImagePaths reads its buckets.
     */
    public override fun createPresenter(): ActivityController<*> {
        presenter = PicSelectPresenter(this)
        return presenter
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cb)
        recyclerView = findViewById(R.id.i8)
        textView = findViewById(R.id.l2)
        title = findViewById(R.id.ha)
        findViewById<RelativeLayout>(R.id.h8).setOnClickListener(BackClickListener(this))
        progressBar = findViewById(R.id.dz)
    }

    override fun showPictures(arrayList: ArrayList<Bucket>) {
        imageInfoList = arrayList
        // An empty list shows the text view instead of a grid and leaves showingAlbums true, so
        // back then closes the screen.
        if (imageInfoList.size == 0) {
            textView.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            return
        }
        textView.visibility = View.GONE
        showAlbums()
    }

    /**
     * Builds a new AlbumAdapter on every call, including each return from an album, and scrolls
     * back to the last opened album.
     */
    private fun showAlbums() {
        progressBar.visibility = View.GONE
        showingAlbums = true
        title.text = getString(R.string.album)
        val context: Context = this
        albumAdapter = AlbumAdapter(context, imageInfoList)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.adapter = albumAdapter
        recyclerView.scrollToPosition(scrollPosition)
        albumAdapter?.onItemClickListener = { position: Int ->
            selectedPosition = position
            scrollPosition = selectedPosition
            openBucket()
        }
    }

    /**
     * Scans the presenter's bucket maps, each holding a "curBucket" name and an "imageList". Only
     * the first map whose name matches is used. No match gives an empty list.
     */
    private fun getImagePaths(bucketName: String): ArrayList<String> {
        val list = ArrayList<String>()
        for (bucketMap in presenter.buckets) {
            if (bucketName != bucketMap["curBucket"] as String) {
                continue
            }
            @Suppress("UNCHECKED_CAST")
            for (imageEntity in bucketMap["imageList"] as ArrayList<ImageEntity>) {
                // A null path throws here.
                list.add(imageEntity.path!!)
            }
            // Sorted only after every path of the matching bucket has been added.
            Collections.sort(list, ModifiedTimeComparator())
            break
        }
        return list
    }

    override fun onBackPressed() {
        // The album adapter's downloads are cancelled and its lists emptied only while the grid is
        // not scrolling.
        if (recyclerView.scrollState == 0) {
            val adapter = albumAdapter
            if (adapter != null) {
                for (future in adapter.downloadFutures) {
                    future.cancel(true)
                }
                adapter.downloadFutures.clear()
                adapter.itemDataList.clear()
                adapter.pendingLoads.clear()
            }
        }
        if (showingAlbums) {
            finish()
            return
        }
        // leaving the pictures of one album goes back to the album grid
        for (loadPictureTask in pictureAdapter.loadTasks) {
            loadPictureTask.cancel(true)
        }
        showAlbums()
    }

    /**
     * Needs albumAdapter to be set, and selectedPosition must index its itemDataList. Both hold
     * when this is called from the album click handler.
     */
    private fun openBucket() {
        // Set before pictureAdapter is assigned below, so onBackPressed reads pictureAdapter only
        // after openBucket has run.
        showingAlbums = false
        title.text = getString(R.string.select_picture)
        val context: Context = this
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        val bucketName = albumAdapter!!.itemDataList[selectedPosition].albumName.toString()
        pictureAdapter = PictureAdapter(context, getImagePaths(bucketName))
        recyclerView.adapter = pictureAdapter
        pictureAdapter.setOnRecyclerViewItemClickListener(PictureSelectListener(this))
    }
}
