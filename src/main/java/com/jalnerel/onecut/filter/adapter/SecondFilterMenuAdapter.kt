/*
 * Feeds a RecyclerView with a row of filter items, draws each one in one of two layouts, and turns
 * taps into selection changes that are reported to a listener. Callers load items through
 * updateFilters or re-derive state through setMode. Both run computeSelection, which fills
 * filteredPositions with the highlighted indices for a mode code and sets selectedPosition, then
 * ask for a full rebind. onBindViewHolder reads those two pieces of shared state to size and style
 * each cell. Its click handler may change an item's strength, rewrites selectedPosition and
 * rebinds everything again.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.filter.menu.FilterMenu.FilterItem
import com.picas.onecut.R

class SecondFilterMenuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Index of the current item, or -1 for none. It is written by computeSelection and by item
     * clicks, and read during binding to decide which cell shows its choose overlay.
     */
    var selectedPosition = -1
    var filterListener: OnFilterSelectListener? = null

    private lateinit var context: Context
    /**
     * The adapter keeps its own list, so later changes to the caller's list do not alter it. The
     * FilterItem objects themselves are shared, so strength changes made on click are visible
     * outside.
     */
    private var secondFilters = ArrayList<FilterItem>()
    /**
     * Indices highlighted by the mode rules. Each bind checks membership with contains, so the
     * cost of that check grows with the list.
     */
    private val filteredPositions = ArrayList<Int>()

    /**
     * onFilterSelected comes from a tap on a whole cell. onFilterAdjust comes only from the choose
     * overlay of a non-kind-2 item whose parentType is not 107 and whose filterType is not 201.
     */
    interface OnFilterSelectListener {
        fun onFilterSelected(filter: FilterItem)
        fun onFilterAdjust(filter: FilterItem)
    }

    /**
     * Replaces the contents, then recomputes the highlight and the selection under the given mode
     * before rebinding.
     */
    fun updateFilters(mode: Int, filters: List<FilterItem>) {
        filteredPositions.clear()
        secondFilters.clear()
        secondFilters.addAll(filters)
        computeSelection(mode)
        notifyDataSetChanged()
    }

    /**
     * Example: under mode 102, strengths [50, 30, 50] highlight only index 1. Mode 103 keeps items
     * whose strength is exactly 1. Mode 104 keeps enabled items except filterType 501. Any other
     * mode leaves the set empty. The selection pass after the when block ignores the mode.
     */
    private fun computeSelection(mode: Int) {
        filteredPositions.clear()
        when (mode) {
            102 -> {
                for (i in secondFilters.indices) {
                    val f = secondFilters[i]
                    if (f.strength != 50) {
                        filteredPositions.add(i)
                    }
                }
            }
            103 -> {
                for (i in secondFilters.indices) {
                    val f = secondFilters[i]
                    if (f.strength == 1) {
                        filteredPositions.add(i)
                    }
                }
            }
            104 -> {
                for (i in secondFilters.indices) {
                    val f = secondFilters[i]
                    if (f.enabled == 1 && f.filterType != 501) {
                        filteredPositions.add(i)
                    }
                }
            }
        }

        // The last enabled item becomes the selection; none enabled means no selection.
        var hasSelected = false
        // Example: enabled flags [1, 0, 1] give selectedPosition 2.
        for (i in secondFilters.indices) {
            val f = secondFilters[i]
            if (f.enabled == 1) {
                selectedPosition = i
                hasSelected = true
            }
        }
        if (!hasSelected) {
            selectedPosition = -1
        }
    }

    /**
     * Recomputes over the items already loaded without replacing them. With an empty list it only
     * sets selectedPosition to -1.
     */
    fun setMode(mode: Int) {
        computeSelection(mode)
        LogWriter.writeMessage("zx-SecondFilterMenuAdapter")
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The context stored here is reused in onBindViewHolder, so binding depends on a holder
        // having been created first.
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.b1, parent, false)
        return FilterViewHolder(view)
    }

    override fun getItemCount(): Int = secondFilters.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if (holder is FilterViewHolder) {
            holder.listener = filterListener
            holder.context = context
            val layoutParams = holder.itemView.layoutParams
            // With four items or fewer, the cells evenly share the screen width minus a 20dp
            // margin. For example, if that remainder is 1020px, three items get 340px each. With
            // more items, each cell is a fixed 75dp wide and the row scrolls.
            if (secondFilters.size <= 4) {
                val width = (DensityUtils.getScreenSize(context).x - DensityUtils.dip2px(context, 20)) / secondFilters.size
                layoutParams.width = width
            } else {
                layoutParams.width = DensityUtils.dip2px(context, 75)
            }

            if (position < secondFilters.size) {
                val filter = secondFilters[position]
                val selected = filteredPositions.contains(position)
                val selectedPos = selectedPosition

                // Kind 2 uses the icon-and-name layout and every other kind uses the
                // background-image layout, so exactly one of the two is visible.
                holder.imageLayout.visibility = if (filter.kind == 2) View.GONE else View.VISIBLE
                holder.imageTextLayout.visibility = if (filter.kind == 2) View.VISIBLE else View.GONE

                if (filter.kind == 2) {
                    holder.filterName.text = holder.context.getString(filter.nameResId)
                    // For parentType 103 the mask follows a nonzero strength instead of
                    // filteredPositions, so cycling the strength on click changes the mask
                    // directly.
                    if (filter.parentType != 103) {
                        holder.selectMask.visibility = if (selected) View.VISIBLE else View.INVISIBLE
                    } else {
                        holder.selectMask.visibility = if (filter.strength != 0) View.VISIBLE else View.INVISIBLE
                    }
                    holder.filterName.setTextColor(ContextCompat.getColor(holder.context, R.color.filter_text_unchecked))
                    val normalResId = filter.iconResId
                    val pressedResId = filter.selectedIconResId
                    // Shows the normal icon when the cell is not pressed and the selected icon
                    // while it is pressed; the empty state set is the fallback. StateListDrawable
                    // uses the first entry that matches, so the order of these entries matters.
                    val drawable = StateListDrawable()
                    drawable.addState(intArrayOf(-android.R.attr.state_pressed), holder.context.getDrawable(normalResId))
                    drawable.addState(intArrayOf(android.R.attr.state_pressed), holder.context.getDrawable(pressedResId))
                    drawable.addState(intArrayOf(-android.R.attr.state_focused), holder.context.getDrawable(normalResId))
                    drawable.addState(intArrayOf(), holder.context.resources.getDrawable(normalResId, null))
                    holder.iconImage.setImageDrawable(drawable)
                } else {
                    holder.adjustName.text = holder.context.getString(filter.nameResId)
                    // Removes any listener left over from an earlier binding of this recycled
                    // holder. Only the branch for parentType other than 107 and filterType other
                    // than 201 sets one again.
                    holder.chooseContainer.setOnClickListener(null)
                    if (filter.parentType == 107) {
                        holder.chooseContainer.background = holder.context.getDrawable(R.color.filter_choose_strength)
                        holder.adjustName.background = holder.context.getDrawable(R.color.filter_text_bg)
                        holder.adjustName.visibility = View.VISIBLE
                        // A cell counts as chosen when it is the selection, or when nothing is
                        // selected and it is the first cell, so some cell is always marked in this
                        // branch.
                        if (position == selectedPos || (selectedPos == -1 && position == 0)) {
                            holder.chooseContainer.visibility = View.VISIBLE
                            holder.chooseIcon.visibility = View.VISIBLE
                            holder.bgImage.setImageResource(filter.selectedIconResId)
                            holder.chooseIcon.setImageResource(filter.selectedIconResId)
                            holder.chooseContainer.visibility = View.VISIBLE
                            holder.adjustName.setTextColor(ContextCompat.getColor(holder.context, R.color.text_white))
                        } else {
                            holder.chooseContainer.visibility = View.GONE
                            holder.chooseIcon.visibility = View.GONE
                            holder.bgImage.visibility = View.VISIBLE
                            holder.bgImage.setImageResource(filter.iconResId)
                            holder.chooseContainer.visibility = View.GONE
                            holder.adjustName.setTextColor(ContextCompat.getColor(holder.context, R.color.filter_text_unchecked))
                        }
                    } else {
                        holder.adjustName.setTextColor(ContextCompat.getColor(holder.context, R.color.text_white))
                        holder.chooseContainer.background = holder.context.getDrawable(R.color.filter_transparent_bg)
                        holder.chooseIcon.visibility = View.GONE
                        // filterType 201 shows a fixed image with no name and gets no adjust
                        // listener, so its overlay does nothing when tapped.
                        if (filter.filterType == 201) {
                            holder.bgImage.visibility = View.VISIBLE
                            holder.adjustName.visibility = View.GONE
                            holder.bgImage.setImageResource(R.mipmap.dj)
                        } else {
                            holder.bgImage.visibility = View.VISIBLE
                            holder.bgImage.setImageResource(filter.iconResId)
                            holder.adjustName.visibility = View.VISIBLE
                            holder.chooseContainer.setOnClickListener { holder.listener?.onFilterAdjust(filter) }
                        }
                        // Unlike the 107 branch, there is no fallback to the first cell here, so
                        // with selectedPosition -1 no overlay is shown.
                        if (position == selectedPos) {
                            holder.chooseContainer.visibility = View.VISIBLE
                            holder.adjustName.background = holder.context.getDrawable(R.color.filter_text_select_bg)
                        } else {
                            holder.chooseContainer.visibility = View.GONE
                            holder.adjustName.background = holder.context.getDrawable(R.color.filter_text_bg)
                        }
                    }
                }

                // The handler captures the position and filter from this bind. After each click,
                // notifyDataSetChanged rebinds every cell, so every handler then holds the current
                // values.
                holder.itemView.setOnClickListener {
                    // Clicking the already selected item of type 104 does not notify the listener.
                    val needSetEffect = !(filter.parentType == 104 &&
                            this@SecondFilterMenuAdapter.selectedPosition == position)

                    // 调节滤镜
                    if (filter.parentType == 103) {
                        // Strength cycles for parentType 103. filterType 401 steps down modulo 4
                        // (1→0→3→2→1), 402 steps up (0→1→2→3→0), and any other filterType toggles
                        // between 0 and 1.
                        when {
                            filter.filterType == 401 -> {
                                filter.strength = (filter.strength + 3) % 4
                            }
                            filter.filterType == 402 -> {
                                filter.strength = (filter.strength + 1) % 4
                            }
                            else -> {
                                filter.strength = if (filter.strength == 1) 0 else 1
                            }
                        }
                    }

                    // The selection is set before the listener runs, so the listener can read the
                    // new selectedPosition. For parentType 102 it is reset to -1 afterwards, which
                    // leaves no lasting selection when a listener is present.
                    this@SecondFilterMenuAdapter.selectedPosition = position
                    filterListener?.let {
                        if (needSetEffect) {
                            it.onFilterSelected(filter)
                            if (filter.parentType == 102) {
                                this@SecondFilterMenuAdapter.selectedPosition = -1
                            }
                        }
                    }
                    // Rebinds every cell so that masks, overlays and widths reflect the new
                    // strength and selection.
                    this@SecondFilterMenuAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Looks up the child views once per inflated cell. The context and listener are assigned again
     * on every bind.
     */
    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var context: Context
        var listener: OnFilterSelectListener? = null

        val imageLayout: RelativeLayout = itemView.findViewById(R.id.im)
        val adjustName: TextView = itemView.findViewById(R.id.mi)
        val bgImage: ImageView = itemView.findViewById(R.id.f7)
        val chooseContainer: FrameLayout = itemView.findViewById(R.id.ea)
        val chooseIcon: ImageView = itemView.findViewById(R.id.f3)
        val imageTextLayout: LinearLayout = itemView.findViewById(R.id.fj)
        val filterName: TextView = itemView.findViewById(R.id.mh)
        val iconImage: ImageView = itemView.findViewById(R.id.f8)
        val selectMask: View = itemView.findViewById(R.id.e8)
    }
}
