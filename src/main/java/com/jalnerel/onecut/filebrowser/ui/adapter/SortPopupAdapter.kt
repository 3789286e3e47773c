/*
 * Builds a sort popup of two labelled options whose text comes from the app context. Each row
 * shows a check mark when its flag in items is true. Taps go through SortClickListener, which
 * rewrites the flags and calls OnSortListener.onSortSelected with the row index.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.jalnerel.onecut.OneCut
import com.picas.onecut.R

internal class SortPopupAdapter(val listener: OnSortListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val labels: Array<String> = arrayOf(OneCut.context.resources.getString(R.string.audio_local_sort1), OneCut.context.resources.getString(R.string.audio_local_sort2))
    /**
     * One flag per label, all false at the start, so no row shows a check until one is tapped. It
     * must stay the same size as labels, since both are indexed by position.
     */
    internal val items: MutableList<Boolean> = MutableList(labels.size, { index -> false });

    private val inflater: LayoutInflater = LayoutInflater.from(OneCut.context);

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.ag, parent, false)
        return ViewHolder(itemView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val labelView: TextView = itemView.findViewById<TextView>(R.id.be)
        val checkView: ImageView = itemView.findViewById<ImageView>(R.id.bd)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            holder.labelView.text = labels[position];
            holder.checkView.visibility = if (items[position]) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener(SortClickListener(this, position));
        }
    }

    override fun getItemCount(): Int {
        return labels.size
    }

    public interface OnSortListener {
        /**
         * sortType is the row index into labels, so 0 or 1.
         */
        fun onSortSelected(sortType: Int);
    }

}
