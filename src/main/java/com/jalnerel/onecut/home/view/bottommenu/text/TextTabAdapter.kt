/*
 * Backs the four text-editing tabs, each holding a normal and a selected icon, a title and a TYPE_
 * constant that TextLayout switches on. Binding picks the icon and text color from isSelected and
 * attaches a TextTabClickListener, which reports the tab and moves the selection. No tab is
 * selected at first.
 */
package com.jalnerel.onecut.home.view.bottommenu.text

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.syretor.android.framework.SyretorApplication
import com.picas.onecut.R

class TextTabAdapter : RecyclerView.Adapter<TextTabAdapter.TextViewHolder>() {

    /**
     * List order is display order; the index reported on a click is the position here, which
     * TextLayout uses to place the arrow.
     */
    val textModels = ArrayList<TextModel>()

    var onSelectTextListener: OnTextSelectListener? = null

    init {
        addTextModel(R.mipmap.c_, R.mipmap.ca, R.string.text_edit_text, TYPE_GONE)
        addTextModel(R.mipmap.ch, R.mipmap.ci, R.string.text_font, TYPE_SHOW)
        addTextModel(R.mipmap.d5, R.mipmap.d6, R.string.text_color, TYPE_COLOR)
        addTextModel(R.mipmap.d7, R.mipmap.d8, R.string.text_transparency, TYPE_TRANSPARENCY)
    }

    private fun addTextModel(iconRes: Int, selectedIconRes: Int, textRes: Int, type: Int) {
        val model = TextModel()
        model.normalIcon = iconRes
        model.selectedIcon = selectedIconRes
        model.titleRes = textRes
        model.isSelected = false
        model.type = type
        textModels.add(model)
    }

    override fun getItemCount(): Int {
        return textModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bb, parent, false)
        return TextViewHolder(view)
    }

    override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
        val model = textModels[position]

        if (model.isSelected) {
            // -0x1 is 0xFFFFFFFF, opaque white as an ARGB color int.
            holder.text.setTextColor(-0x1)
            holder.icon.setImageResource(model.selectedIcon)

        } else {
            // Colors and strings are resolved from the application context, not from the item
            // view's context.
            holder.text.setTextColor(ContextCompat.getColor(SyretorApplication.appContext, R.color.color_8f8f8f))
            holder.icon.setImageResource(model.normalIcon)
        }

        holder.text.text = SyretorApplication.appContext.getString(model.titleRes)

        // Recreated on every bind so the listener captures this bind's position and model.
        holder.itemView.setOnClickListener(TextTabClickListener(this, model, position))
    }

    class TextViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.m5)
        val icon: ImageView = itemView.findViewById(R.id.lz)
    }

    class TextModel {
        var titleRes = -1
        var normalIcon = -1
        var selectedIcon = -1
        var isSelected: Boolean = false
        var type: Int = -1
    }

    interface OnTextSelectListener {

        fun onTextTabSelected(tabType: Int, index: Int)

    }

    /**
     * Tab types sent to onTextTabSelected; TextLayout's when handles exactly these four values.
     */
    companion object {
        const val TYPE_GONE = 0
        const val TYPE_SHOW = 1
        const val TYPE_COLOR = 2
        const val TYPE_TRANSPARENCY = 3
    }
}
