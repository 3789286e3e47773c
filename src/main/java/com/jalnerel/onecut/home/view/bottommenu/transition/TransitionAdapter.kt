/*
 * Holds the fixed set of transition choices for the bottom menu and draws each as an icon and
 * title whose colours and image switch with selection. Each entry carries an integer type, and -1
 * marks the "no transition" entry that starts selected. A tap reports the entry's type and
 * position to the registered OnTransitionSelectListener and then moves the single selection to
 * that row. selectPosition and selectType let outside code set the selection without firing the
 * listener.
 */
package com.jalnerel.onecut.home.view.bottommenu.transition

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.syretor.android.framework.SyretorApplication
import com.picas.onecut.R

class TransitionAdapter : RecyclerView.Adapter<TransitionAdapter.TransitionViewHolder>() {

    private val items = ArrayList<TransitionModel>()
    private var listener: OnTransitionSelectListener? = null

    init {
        // Only this first entry starts selected; the last argument of each call is the type value
        // reported on click.
        addModel(R.mipmap.cp, R.mipmap.cq, R.string.transition_no, true, -1)
        addModel(R.mipmap.cr, R.mipmap.cs, R.string.transition_stacking, false, 1)
        addModel(R.mipmap.cl, R.mipmap.cm, R.string.transition_lighten, false, 0)
        addModel(R.mipmap.cj, R.mipmap.ck, R.string.transition_left, false, 18)
        addModel(R.mipmap.ct, R.mipmap.cu, R.string.transition_right, false, 19)
        addModel(R.mipmap.c6, R.mipmap.c7, R.string.transition_detach_horizontal, false, 8)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransitionViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.bb, parent, false)
        return TransitionViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TransitionViewHolder, position: Int) {
        val model = items[position]
        if (model.isSelected) {
            // -0x1 is the ARGB int 0xFFFFFFFF, opaque white, used for the selected title.
            holder.nameView.setTextColor(-0x1)
            holder.thumbnail.setImageResource(model.selectedIconRes)
        } else {
            holder.nameView.setTextColor(ContextCompat.getColor(SyretorApplication.getAppContext(), R.color.color_8f8f8f))
            holder.thumbnail.setImageResource(model.unselectedIconRes)
        }
        holder.nameView.text = SyretorApplication.getAppContext().getString(model.titleRes)
        // Captures the position at bind time; the listener uses it both for the callback and for
        // selectPosition.
        holder.itemView.setOnClickListener(TransitionItemClickListener(this, model, position))
    }

    private fun addModel(unselectedIconRes: Int, selectedIconRes: Int, titleRes: Int, selected: Boolean, type: Int) {
        val model = TransitionModel()
        model.unselectedIconRes = unselectedIconRes
        model.selectedIconRes = selectedIconRes
        model.titleRes = titleRes
        model.isSelected = selected
        model.type = type
        items.add(model)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Counts down from position while walking the list, so only the entry reached when the counter
     * is 0 is selected. For example, with position 2 the counter reads 2, 1, 0, so entry 2 is
     * selected. A negative position or one at or past the size selects nothing. Every row is then
     * redrawn.
     */
    fun selectPosition(position: Int) {
        val iterator = items.listIterator()
        var i = position
        while (iterator.hasNext()) {
            val model = iterator.next()
            model.isSelected = i == 0
            i--
        }
        notifyDataSetChanged()
    }

    /** Selects the item of this transition type; an unknown type selects none. */
    fun selectType(type: Int) = selectPosition(items.indexOfFirst { it.type == type })

    fun setOnSelectTransitionListener(listener: OnTransitionSelectListener) {
        this.listener = listener
    }


    class TransitionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val thumbnail: ImageView = itemView.findViewById(R.id.lz)
        val nameView: TextView = itemView.findViewById(R.id.m5)

    }

    class TransitionItemClickListener(adapter: TransitionAdapter, model: TransitionModel,
                                      position: Int) : View.OnClickListener {
        private val adapter: TransitionAdapter
        private val model: TransitionModel
        private val position: Int

        init {
            this.adapter = adapter
            this.model = model
            this.position = position
        }

        /**
         * The listener sees the tap before the highlight moves; selectPosition runs even when no
         * listener is set.
         */
        override fun onClick(v: View) {
            if (null != adapter.listener) {
                adapter.listener!!.onTransitionPicked(model.type, position)
            }
            adapter.selectPosition(position)
        }

    }

    /**
     * The defaults match the "no transition" entry added first in init.
     */
    class TransitionModel {

        var unselectedIconRes = R.mipmap.cp
        var selectedIconRes = R.mipmap.cq
        var titleRes = R.string.transition_no
        var isSelected = false
        var type = -1
    }

    interface OnTransitionSelectListener {
        fun onTransitionPicked(type: Int, position: Int)
    }
}
