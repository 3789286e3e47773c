/*
 * Builds the fixed list of fonts shown in the text menu and renders each one as a sample string in
 * its own typeface, with its name under it. Tapping a row gives the owner the chosen typeface and
 * font name through the one registered OnFontSelectListener. It then marks only that row as
 * selected and redraws the whole list. The row click handler reaches back into the adapter's
 * fontModels and listener, so the adapter and its rows share that state.
 */
package com.jalnerel.onecut.home.view.bottommenu.text

import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.home.utils.TypefaceCacheUtils
import com.picas.onecut.R

class TextFontAdapter : RecyclerView.Adapter<TextFontAdapter.FontViewHolder>() {

    /**
     * Public and changed from outside the adapter by FontItemClickListener, which flips isSelected
     * on every entry when a row is tapped.
     */
    val fontModels = ArrayList<FontModel>()
    private val context: OneCut
    private var listener: OnFontSelectListener? = null

    /**
     * The order of these calls is the order of rows and the positions the click handler uses; no
     * font starts selected, so nothing is highlighted until the first tap.
     */
    init {
        context = OneCut.getInstance()
        addFontModel(R.string.font_roboto_light, FontCatalog._ROBOTO_LIGHT)
        addFontModel(R.string.font_roboto_regular, FontCatalog._ROBOTO_REGULAR)
        addFontModel(R.string.font_roboto_bold, FontCatalog._ROBOTO_BOLD)
        addFontModel(R.string.font_ai_deep, FontCatalog._AI_DEEP)
        addFontModel(R.string.font_pacifico, FontCatalog._PACIFICO)
        addFontModel(R.string.font_grand_hotel, FontCatalog._GRAND_HOTEL)
        addFontModel(R.string.font_zcool_addict_italic, FontCatalog._ZCOOL_ADDICT_ITALIC)
        addFontModel(R.string.font_ubuntu, FontCatalog._UBUNTU)
        addFontModel(R.string.font_saf, FontCatalog._SAF_FONT)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ba, parent, false)
        return FontViewHolder(view)
    }

    override fun onBindViewHolder(holder: FontViewHolder, position: Int) {
        val fontModel = fontModels[position]
        // The typeface is looked up by font name on every bind rather than stored in the model.
        holder.fontPreview.typeface = TypefaceCacheUtils.mInstance.getTypeface(fontModel.fontName)
        holder.fontPreview.text = fontModel.label
        holder.fontNameView.setText(fontModel.nameRes)
        if (fontModel.isSelected) {
            holder.fontPreview.setBackgroundResource(R.color.color_eb4554)
        } else {
            holder.fontPreview.setBackgroundResource(R.color.font_back_color)
        }
        // A new handler is made on each bind so it captures this row's model and adapter position
        // at bind time.
        holder.itemView.setOnClickListener(FontItemClickListener(this, fontModel, position))
    }

    /**
     * Every entry gets the same preview text from R.string.text_abc; only the typeface and the
     * name resource differ between rows.
     */
    private fun addFontModel(nameRes: Int, fontName: String) {
        val fontModel = FontModel()
        fontModel.isSelected = false
        fontModel.nameRes = nameRes
        fontModel.label = context.getString(R.string.text_abc)
        fontModel.fontName = fontName
        fontModels.add(fontModel)
    }

    override fun getItemCount(): Int {
        return fontModels.size
    }

    fun setOnSelectTextFontListener(listener: OnFontSelectListener) {
        this.listener = listener
    }

    class FontViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val fontPreview: AppCompatTextView = itemView.findViewById(R.id.ee)
        val fontNameView: TextView = itemView.findViewById(R.id.ec)
    }

    class FontItemClickListener : View.OnClickListener {

        private val adapter: TextFontAdapter
        private val fontModel: FontModel
        private val position: Int

        constructor(adapter: TextFontAdapter, fontModel: FontModel, position: Int) {
            this.adapter = adapter
            this.fontModel = fontModel
            this.position = position
        }

        override fun onClick(v: View) {
            // The listener is told first, and the highlight moves afterwards; with no listener the
            // highlight still moves.
            if (null != adapter.listener) {
                val typeface = TypefaceCacheUtils.mInstance.getTypeface(fontModel.fontName)
                adapter.listener!!.onFontSelected(typeface, fontModel.fontName)
            }

            // Leaves exactly one entry selected, the tapped position; tapping the selected row
            // again keeps it selected.
            for (i in 0 until adapter.fontModels.size) {
                adapter.fontModels[i].isSelected = position == i
            }
            adapter.notifyDataSetChanged()
        }

    }

    class FontModel {

        var isSelected: Boolean = false
        var nameRes: Int = -1
        var label: String = ""
        var fontName: String = ""

    }

    /**
     * The typeface is nullable, so implementations must handle a font the cache could not supply.
     */
    interface OnFontSelectListener {

        fun onFontSelected(typeface: Typeface?, fontName: String)

    }
}
