/*
 * A picker grid for up to three picture paths. Type 1 cells show a picked picture with a delete
 * button, and a trailing type 0 cell adds a picture. A tap on a whole cell reports the position
 * from the view's tag to onItemClickListener. A tap on delete removes that path and redraws every
 * cell. The clickable flag gates both kinds of tap. Thumbnails are decoded on the main thread
 * during binding.
 */
package com.jalnerel.onecut.setting.feedback.album

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.setting.feedback.email.ImageUtils
import com.picas.onecut.R

class PicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    companion object

    val picPaths = ArrayList<String>()
    private val maxCount = 3
    private lateinit var context: Context
    /**
     * Holds the bitmap from the most recent picture bind and is overwritten on each bind.
     */
    var selectedBitmap: Bitmap? = null
    var onItemClickListener: OnItemClickListener? = null
    /**
     * While false, taps on cells and on delete buttons are both ignored.
     */
    var clickable=true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The context is kept here for the dp conversions in onBindViewHolder. That works because
        // a holder is always created before it is bound.
        context = parent.context
        val holder: PicViewHolder? = when (viewType) {
            0 -> {
                PicViewHolder(LayoutInflater.from(OneCut.appContext).inflate(R.layout.b9, parent, false), viewType).apply {
                    itemView.setOnClickListener(this@PicPickerAdapter)
                }
            }
            1 -> {
                PicViewHolder(LayoutInflater.from(OneCut.appContext).inflate(R.layout.b8, null), viewType).apply {
                    itemView.setOnClickListener(this@PicPickerAdapter)
                }
            }
            else -> null
        }
        // getItemViewType only returns 0 or 1, so the null branch is not reached from it.
        return holder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.tag = position
        when (getItemViewType(position)) {
            0 -> {
                (holder as PicViewHolder).addPicImg.apply {
                    setImageResource(R.mipmap.ep)
                }
            }
            1 -> {
                (holder as PicViewHolder).apply {
                    // The listener captures this bind's position. removePicture calls
                    // notifyDataSetChanged, which rebinds every cell, so positions that have
                    // shifted get fresh listeners.
                    deleteImg.setOnClickListener {
                        if (clickable) {
                            removePicture(position)
                        }
                    }
                    val path = picPaths[position]
                    // The picture is decoded at a 40 dp square. If decoding fails, the result is
                    // null and the image view is left empty.
                    selectedBitmap = ImageUtils.decodeSampled(path, DensityUtils.dpToPx(context, 40), DensityUtils.dpToPx(context, 40))?.let {
                        ImageUtils.rotateBitmap(it, ImageUtils.getExifRotation(path))
                    }
                    picImg.setImageBitmap(selectedBitmap)

                }
            }
        }
    }

    /**
     * For example, 0 paths give 1 item (just the add cell), 2 paths give 3 items (two pictures
     * plus the add cell), and 3 paths give 3 items with no add cell.
     */
    override fun getItemCount() = if (picPaths.size == maxCount) maxCount else picPaths.size + 1

    // the trailing "add picture" cell is shown only while fewer than maxCount pictures are picked
    override fun getItemViewType(position: Int) = if (picPaths.size != maxCount && position == itemCount - 1) 0 else 1

    override fun onClick(v: View?) {
        if (clickable) {
            // The add cell's tag equals picPaths.size, which lets the listener tell it apart from
            // picture cells.
            onItemClickListener?.onItemClick(v!!.tag as Int)
        }
    }

    fun removePicture(index: Int) {
        // The index must be within picPaths, or removeAt throws IndexOutOfBoundsException.
        picPaths.removeAt(index)
        notifyDataSetChanged()
    }
    class PicViewHolder(itemView: View, private val viewType: Int) : RecyclerView.ViewHolder(itemView) {

        lateinit var picImg: ImageView
        lateinit var deleteImg: ImageView
        lateinit var addPicImg: ImageView

        /**
         * The view type decides which fields are set. Reading a field that was not set for this
         * type throws UninitializedPropertyAccessException. Both types find their image under the
         * same id.
         */
        init {
            if (viewType == 1) {
                picImg = itemView.findViewById(R.id.ej) as ImageView
                deleteImg = itemView.findViewById(R.id.d7) as ImageView
            } else if (viewType == 0) {
                addPicImg = itemView.findViewById(R.id.ej) as ImageView
            }
        }
    }
    /**
     * Receives the adapter position of the cell that was tapped.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
