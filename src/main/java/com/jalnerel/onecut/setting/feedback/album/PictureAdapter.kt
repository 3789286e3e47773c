/*
 * Shows a RecyclerView of square thumbnails for a list of image paths and reports the tapped path
 * to an OnItemClickListener. Binding first checks an in-memory LruCache. On a miss it puts an
 * AsyncDrawable placeholder into the ImageView and starts a LoadImageTask. The placeholder links
 * back to that task, so later binds and the finished task can tell whether the view still belongs
 * to it. The task decodes, rotates and caches the bitmap off the main thread, then sets it only if
 * the view still shows its own placeholder; when the list is not empty, the constructor's context
 * must be a BasePicSelectActivity.
 */
package com.jalnerel.onecut.setting.feedback.album

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.support.v4.util.LruCache
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.setting.feedback.email.ImageUtils
import com.jalnerel.onecut.setting.feedback.ui.BasePicSelectActivity
import com.picas.onecut.R
import java.lang.ref.WeakReference

class PictureAdapter(private val context: Context, list: List<String>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Every cell and every decode uses a third of this value on each side.
     */
    private val thumbSize: Int = DensityUtils.getPixelSize(context).x
    private var listener: OnItemClickListener? = null
    /**
     * Null when the adapter is built with an empty list; then every lookup misses and cacheBitmap
     * stores nothing.
     */
    private var memoryCache: LruCache<String, BitmapDrawable>? = null
    private var paths: List<String> = mutableListOf()

    /**
     * Every task started by onBindViewHolder is added here, and this class never removes any.
     */
    @JvmField
    val loadTasks = ArrayList<LoadImageTask>()

    init {
        if (list.isNotEmpty()) paths = list

        if (paths.isNotEmpty()) {
            val activity = context as BasePicSelectActivity
            activity.textView.visibility = View.GONE
            // With no sizeOf override, LruCache counts entries, so it keeps at most one drawable
            // per path in the list.
            memoryCache = LruCache(paths.size)
        }
    }

    override fun onClick(v: View) {
        // The tag is the path set in onBindViewHolder, so the listener gets the image shown in the
        // tapped cell.
        listener?.onItemClick(v.tag as String)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.c7, viewGroup, false)
        view.findViewById<ImageView>(R.id.eu).setOnClickListener(this)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val imageHolder = viewHolder as ImageViewHolder
        val path = paths[position]
        // Set before any loading, so a click reports the new path even while an old image or the
        // placeholder is still showing.
        imageHolder.imageView.tag = path
        val drawable = loadCachedBitmap(path)

        if (drawable == null) {
            val imageView = imageHolder.imageView
            var proceed = true
            // A recycled view may still show the AsyncDrawable of a task started for another
            // position.
            val task = getLoadTask(imageView)
            if (task != null) {
                val taskPath = task.path
                // path stays empty until doInBackground runs. A matching non-empty path means that
                // task is already loading this image, so it is kept. A task not yet started, or
                // one for another path (a view reused from "a.jpg" and now bound to "b.jpg"), is
                // cancelled and replaced.
                if (taskPath == path) {
                    if (taskPath.isNotEmpty()) {
                        proceed = false
                    } else {
                        task.cancel(true)
                    }
                } else {
                    task.cancel(true)
                }
            }

            if (proceed) {
                val loadImageTask = LoadImageTask(imageView)
                loadTasks.add(loadImageTask)
                val context = context
                val placeholder = ImageUtils.loadPlaceholder()
                val asyncDrawable = AsyncDrawable(
                        context.resources, placeholder, loadImageTask)
                // The placeholder must be in the view before execute, so findLoadTask can map the
                // view back to this task when it finishes or when the view is rebound.
                imageView.setImageDrawable(asyncDrawable)
                loadImageTask.execute(path)
                return
            }
            return
        }
        // A cache hit replaces any placeholder, so findLoadTask then returns null for this view.
        imageHolder.imageView.setImageDrawable(drawable)
    }

    fun setOnRecyclerViewItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return paths.size
    }

    private fun loadCachedBitmap(imageUrl: String): BitmapDrawable? {
        return memoryCache?.get(imageUrl)
    }

    inner class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView

        init {
            // Square cell a third of thumbSize on each side; the item view is given LinearLayout
            // parameters.
            view.layoutParams = LinearLayout.LayoutParams(thumbSize / 3, thumbSize / 3)
            imageView = itemView.findViewById<View>(R.id.eu) as ImageView
        }
    }

    inner class LoadImageTask(imageView: ImageView) : AsyncTask<String, Any, Any>() {
        /**
         * Held weakly so a task kept in loadTasks does not keep its ImageView reachable.
         */
        private val imageRef: WeakReference<ImageView> = WeakReference(imageView)
        var path = ""

        override fun onPostExecute(value: Any?) {
            val bitmapDrawable = value as? BitmapDrawable

            // A failed decode returns Unit, which the safe cast turns into null, so nothing is
            // set.
            if (!isCancelled && bitmapDrawable != null) {
                val imageView = imageRef.get()
                // Only the task named by the view's current placeholder may set the image.
                // Otherwise the view has been rebound, and this result would show the wrong
                // picture.
                if (this === PictureAdapter.getLoadTask(imageView)) {
                    imageView!!.setImageDrawable(bitmapDrawable)
                }
            }
        }

        override fun doInBackground(vararg params: String): Any {
            path = params[0]
            // Decodes at cell size, then applies the EXIF rotation so thumbnails appear upright.
            val bitmap = ImageUtils.decodeSampled(path, thumbSize / 3, thumbSize / 3) ?: return Unit
            val degree = ImageUtils.getExifRotation(path)
            val bitmap2 = ImageUtils.rotateBitmap(bitmap, degree)
            val bitmapDrawable = BitmapDrawable(context.resources, bitmap2)
            // Runs on the background thread; the cached drawable lets later binds of this path
            // skip loading.
            this@PictureAdapter.cacheBitmap(path, bitmapDrawable)
            return bitmapDrawable
        }
    }

    // Placeholder shown while loading; remembers the task that loads into its view
    class AsyncDrawable(resources: Resources, bitmap: Bitmap,
                        task: LoadImageTask) : BitmapDrawable(resources, bitmap) {
        private val taskRef: WeakReference<LoadImageTask> = WeakReference(task)

        fun getTask(): LoadImageTask {
            return taskRef.get()!!
        }
    }

    /**
     * Keeps the first drawable stored for a URL; a later load of the same path does not replace
     * it.
     */
    private fun cacheBitmap(url: String, target: BitmapDrawable) {
        if (memoryCache != null && loadCachedBitmap(url) == null) {
            memoryCache!!.put(url, target)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(path: String)
    }

    companion object {

        private fun getLoadTask(imageView: ImageView?): LoadImageTask? {

            return findLoadTask(imageView)
        }

        /**
         * Returns null for a null view or for any drawable that is not an AsyncDrawable, such as a
         * finished thumbnail.
         */
        private fun findLoadTask(imageView: ImageView?): LoadImageTask? {
            var loadImageTask: LoadImageTask?
            loadImageTask = null

            if (imageView != null) {
                val drawable = imageView.drawable
                if (drawable is AsyncDrawable) {
                    return drawable.getTask()
                }
            }

            return loadImageTask
        }
    }

}
