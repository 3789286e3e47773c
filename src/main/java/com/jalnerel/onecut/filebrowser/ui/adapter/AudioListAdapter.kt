/*
 * Shows a list of UpdateInfo entries as rows with a label and an image loaded by Glide, and
 * reports row taps by index to an optional listener. onCreateViewHolder inflates each row into an
 * AudioViewHolder, onBindViewHolder fills it from the shared items list, and refresh redraws every
 * row after that list changes in place.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jalnerel.onecut.model.UpdateInfo
import com.jalnerel.onecut.filebrowser.ui.AudioActivity
import com.picas.onecut.R

class AudioListAdapter(private val activity: AudioActivity,
                       private val items: ArrayList<UpdateInfo>,
                       private val listener: OnItemClickListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.audio_item_layout, parent, false)
        return AudioViewHolder(itemView)
    }

    override fun onBindViewHolder(wholder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates AudioViewHolder.
        val holder = wholder as AudioViewHolder
        val info = items[position]
        holder.nameText.text = info.name
        // Glide is given the entry's packageName string as the image source.
        Glide.with(activity).load(info.packageName).into(holder.icon)
        val view = holder.rootView
        view.tag = info
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reports the position captured at bind time; with a null listener, taps do
                // nothing.
                listener?.onItemClick(position)
            }
        })
    }

    fun refresh() = notifyDataSetChanged()

    override fun getItemCount(): Int {
        return items.size
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    inner class AudioViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val icon = rootView.findViewById<ImageView>(R.id.audio_item_show_iv)
        val nameText = rootView.findViewById<TextView>(R.id.audio_item_name_tv)
    }

}
