/*
 * Shows album buckets as square cover cells, two per screen width. The first time a cell is bound,
 * its cover is decoded off the main thread and the bitmap is cached on that album's wrapper.
 * Binding stores the position in the cell view's tag, so a decode that finishes late paints only
 * if the view still shows that album. At most the ten most recently decoded covers keep their
 * bitmaps, and evicted albums decode again when rebound. The future of each decode task is added
 * to downloadFutures.
 */
package com.jalnerel.onecut.setting.feedback.album

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.setting.feedback.picture.Bucket
import com.jalnerel.onecut.setting.feedback.email.ImageUtils
import com.picas.onecut.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.LinkedList
import java.util.concurrent.Future

class AlbumAdapter(
    private val context: Context,
    imageInfoList: List<Bucket>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val downloadFutures = ArrayList<Future<Unit>>()

    /**
     * albumImg is null until the cover is decoded. It goes back to null when the album is evicted
     * from pendingLoads, and the next bind then starts a new decode.
     */
    data class ImageInfoWrapper(
        var albumName: String?,
        val albumCover: String?,
        var albumImg: Bitmap? = null
    )

    var onItemClickListener: ((Int) -> Unit)? = null
    val itemDataList = ArrayList<ImageInfoWrapper>()
    private val inflater = LayoutInflater.from(context)
    private val screenWidth = DensityUtils.getScreenSize(context).x
    /**
     * For example, on a 1080 px screen at density 3, 24 dp is 72 px, so the decode target is 540 -
     * 72 = 468 px square.
     */
    private val itemWidth = screenWidth / 2 - DensityUtils.dpToPx(context, 24)
    private val itemHeight = itemWidth
    /**
     * The placeholder is scaled and cropped to the same size as decoded covers, so cells do not
     * change size when the real image arrives.
     */
    private val placeholderBitmap = ImageUtils.scaleAndCrop(ImageUtils.loadPlaceholder(), itemWidth, itemHeight, 100)
    /**
     * A first-in, first-out queue of wrappers whose covers have been decoded, oldest at the head.
     */
    val pendingLoads = LinkedList<ImageInfoWrapper>()

    init {
        // There is one wrapper per bucket, kept in bucket order, so an adapter position indexes
        // both.
        itemDataList += imageInfoList.map { ImageInfoWrapper(it.bucketName, it.coverPath) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.ca, parent, false)
        return AlbumViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val albumViewHolder = holder as AlbumViewHolder
        // The tag records which position this recycled view shows right now. The decode callback
        // and onClick both read it.
        albumViewHolder.layoutView.tag = position
        itemDataList[position].apply {
            albumViewHolder.albumTitle.text = albumName
            if (albumImg != null) {
                albumViewHolder.albumImage.setImageBitmap(albumImg)
            } else {
                albumViewHolder.albumImage.setImageBitmap(placeholderBitmap)
                if (albumCover != null) {
                    val future = this@AlbumAdapter.doAsync {
                        var bitmap = ImageUtils.decodeSampled(albumCover, itemWidth, itemHeight)
                        // If decoding fails, nothing is cached and the placeholder stays. A later
                        // bind tries again.
                        if (bitmap != null) {
                            bitmap = ImageUtils.rotateBitmap(bitmap, ImageUtils.getExifRotation(albumCover))
                            uiThread {
                                albumImg = bitmap
                                // If the view was rebound to another position in the meantime,
                                // only the cache is filled.
                                if (albumViewHolder.layoutView.tag == position) {
                                    albumViewHolder.albumImage.setImageBitmap(bitmap)
                                }
                                pendingLoads.offer(this@apply)
                                // keep only the 10 most recent covers in memory
                                if (pendingLoads.size > 10) {
                                    // For example, with 12 queued entries this polls the 2 oldest
                                    // and clears their bitmaps. Views already showing them keep
                                    // the image until they are rebound.
                                    for (i in 0 until pendingLoads.size - 10) pendingLoads.poll()
                                        .apply { albumImg = null }
                                }
                            }
                        }
                    }
                    downloadFutures.add(future)
                }
            }
        }
    }

    override fun getItemCount() = itemDataList.size

    inner class AlbumViewHolder(val layoutView: View) : RecyclerView.ViewHolder(layoutView),
        View.OnClickListener {

        init {
            // Each cell is half the screen wide minus 8 dp, and half the screen tall plus 2 dp.
            layoutView.layoutParams = LinearLayout.LayoutParams(
                screenWidth / 2 - DensityUtils.dpToPx(context, 8), screenWidth / 2 + DensityUtils.dpToPx(context, 2)
            )
        }

        val albumImage = layoutView.findViewById(R.id.aa) as ImageView
        val albumTitle = layoutView.findViewById(R.id.ac) as TextView

        init {
            layoutView.findViewById<View>(R.id.ab).setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Reports the position stored at the last bind, not a value looked up at the moment of
            // the click.
            onItemClickListener?.invoke(layoutView.tag as Int)
        }
    }
}
