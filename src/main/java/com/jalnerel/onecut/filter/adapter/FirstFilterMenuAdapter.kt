/*
 * Drives a horizontal row of filter menu items: setFilters copies the caller's list, clears the
 * selection and recomputes which positions carry an indicator mark, while refresh recomputes the
 * marks after items change in place. Binding sizes each cell, draws the mark and either the
 * selected or normal icon, and a tap records the selected position, notifies the listener and
 * redraws every row. The context field is assigned only in onCreateViewHolder, so binding relies
 * on a holder having been created first.
 */
package com.jalnerel.onecut.filter.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.filter.menu.FilterMenu.FilterItem
import com.picas.onecut.R

class FirstFilterMenuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var context: Context

    /**
     * The adapter's own copy of the items; setFilters replaces its contents rather than keeping
     * the caller's list.
     */
    private var filters: ArrayList<FilterItem> = ArrayList()
    /**
     * Positions that get the indicator mark, rebuilt by updateHighlightedPositions; it must run
     * whenever items change, or binding shows stale marks.
     */
    private val highlightedPositions = ArrayList<Int>()
    /**
     * -1 means no row is selected; taps set it and setFilters resets it.
     */
    var selectedPosition: Int = -1

    var listener: OnFilterClickListener? = null

    interface OnFilterClickListener {
        fun onFilterClick(item: FilterItem, position: Int)
    }

    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.mh)
        val iconView: ImageView = itemView.findViewById(R.id.f8)
        val selectedView: View = itemView.findViewById(R.id.e8)
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = group.context
        val itemView: View = LayoutInflater.from(group.context).inflate(R.layout.b0, group, false)
        return FilterViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return filters.size
    }

    fun setFilters(filters: List<FilterItem>) {
        LogWriter.writeMessage("zx-FirstFilterMenuAdapter")
        this.filters.clear()
        this.filters.addAll(filters)
        this.selectedPosition = -1

        updateHighlightedPositions()

        notifyDataSetChanged()
    }

    private fun updateHighlightedPositions() {
        highlightedPositions.clear()
        var isMuted = false

        // An empty list gives the empty range 0..-1 and no marks. Types 105 and 109 count as
        // active when strength is 1, and every other type except 108 when enabled is 1.
        for (i in 0..filters.size - 1) {
            val item = filters[i]
            if (item.filterType == 105) {
                if (item.strength == 1) {
                    highlightedPositions.add(i)
                }
            } else if (item.filterType == 109) {
                if (item.strength == 1) {
                    highlightedPositions.add(i)
                    // A second pass is needed for 108 items because this active 109 item may come
                    // after a 108 item in the list.
                    isMuted = true
                }
            } else if (item.filterType != 108 && item.enabled == 1) {
                highlightedPositions.add(i)
            }
        }

        // type 108 items are only marked when no active type 109 item was found
        for (i in 0..filters.size - 1) {
            val item = filters[i]
            if (item.filterType == 108 && !isMuted) {
                // For example, enabled 1 with strength 50 is marked, while strength 0 or 100 is
                // not.
                if (item.enabled == 1 && item.strength != 0 && item.strength != 100) {
                    highlightedPositions.add(i)
                }
            }
        }
    }

    fun refresh() {
        updateHighlightedPositions()
        LogWriter.writeMessage("zx-FirstFilterMenuAdapter")
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if (holder is FilterViewHolder) {
            val item: FilterItem = filters[position]
            val layoutParams = holder.itemView.layoutParams
            // Up to four items share the screen width minus 20dp: three items on a 1080px screen
            // where 20dp is 60px get (1080 - 60) / 3 = 340px each. More items get a fixed 75dp
            // each, and the row scrolls.
            if (filters.size <= 4) {
                val screenWidth = DensityUtils.getScreenSize(context).x
                layoutParams.width = (screenWidth - DensityUtils.dpToPx(context, 20)) / filters.size
            } else {
                layoutParams.width = DensityUtils.dpToPx(context, 75)
            }
            // Redraws every row after notifying the listener, so the previous selection loses its
            // selected icon and text colour.
            holder.itemView.setOnClickListener {
                selectedPosition = position
                listener?.onFilterClick(item, position)
                notifyDataSetChanged()
            }
            holder.nameView.text = context.getString(item.nameResId)
            if (item.filterType == 109) {
                holder.selectedView.visibility = View.INVISIBLE

                val originalIconResId = item.iconResId
                val pressedIconResId = item.selectedIconResId
                val stateListDrawable = StateListDrawable()
                // Shows the selected icon only while pressed; type 109 items never keep the
                // selected icon after a tap.
                stateListDrawable.addState(intArrayOf(-android.R.attr.state_pressed), context.getDrawable(originalIconResId))
                stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), context.getDrawable(pressedIconResId))
                stateListDrawable.addState(intArrayOf(-android.R.attr.state_focused), context.getDrawable(originalIconResId))
                stateListDrawable.addState(IntArray(0), context.resources.getDrawable(originalIconResId, null))
                holder.iconView.setImageDrawable(stateListDrawable)

                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.filter_text_unchecked))

                // Here the mark follows strength alone, not selectedPosition or
                // highlightedPositions.
                if (item.strength == 1) {
                    holder.selectedView.visibility = View.VISIBLE
                } else {
                    holder.selectedView.visibility = View.INVISIBLE
                }
            } else {
                // The selected row hides its mark because it shows the selected icon and checked
                // text colour instead.
                if (highlightedPositions.contains(position) && position != selectedPosition) {
                    holder.selectedView.visibility = View.VISIBLE
                } else {
                    holder.selectedView.visibility = View.INVISIBLE
                }

                if (position == selectedPosition) {
                    holder.iconView.setImageDrawable(context.getDrawable(item.selectedIconResId))
                    holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.filter_text_checked))
                } else {
                    holder.iconView.setImageDrawable(context.getDrawable(item.iconResId))
                    holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.filter_text_unchecked))
                }
            }

        }
    }
}
