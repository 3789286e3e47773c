/*
 * Shows directories in a RecyclerView. Each row has a name, a size value and a cover image that
 * Glide loads from the directory's first picture path. Row clicks go through a
 * DirectoryClickListener, which passes the row position to the optional OnDirectoryClickListener.
 * With a null listener, taps do nothing.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jalnerel.onecut.filebrowser.ui.directory.DirectoryInfo
import com.picas.onecut.R

/**
 * The items list is kept as given, not copied, so the caller's later changes to it only show after
 * one of the adapter's notify calls.
 */
class DirectoryAdapter(private val activity: Activity, private var items: ArrayList<DirectoryInfo>, val listener: DirectoryAdapter.OnDirectoryClickListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.b4, parent, false)

        val holder = ViewHolder(itemView)

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DirectoryAdapter.ViewHolder) {
            val info = items.get(position);
            holder.nameView.setText(info.name)
            // size is shown in its raw toString form, with no unit or formatting.
            holder.sizeView.setText(info.size.toString())

            Glide.with(activity).load(info.firstPicPath).into(holder.coverView);

            holder.rootView.setTag(info);
            // A new listener is made on each bind and captures this position, so a recycled row
            // reports the position it was last bound to.
            holder.rootView.setOnClickListener(DirectoryClickListener(this, info, position));
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val coverView: ImageView = rootView.findViewById<ImageView>(R.id.fu);
        val nameView: TextView = rootView.findViewById<TextView>(R.id.fv);
        val sizeView: TextView = rootView.findViewById<TextView>(R.id.fw);
    }

    public interface OnDirectoryClickListener {
        fun onItemClick(position: Int)
    }

}
