/*
 * Backs a horizontal row of text-color swatches built from a fixed palette of 30 resource colors,
 * each paired with a hex label. Each bind tints the swatch background and shows the selection
 * frame only for the selected model. It also attaches a ColorClickListener, which reads and
 * updates this adapter's colorModels and listener. No swatch is selected until the first click.
 */
package com.jalnerel.onecut.home.view.bottommenu.text

import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalnerel.onecut.OneCut
import com.picas.onecut.R

class TextColorAdapter : RecyclerView.Adapter<TextColorAdapter.ColorViewHolder>() {
    /**
     * Shared with ColorClickListener, which rewrites every isSelected flag on a click; list order
     * is both display order and the click position.
     */
    val colorModels = ArrayList<ColorModel>()
    var onSelectTextColorListener: OnColorSelectListener? = null
    /**
     * Application instance used as the Context for resolving palette colors, because the adapter's
     * constructor takes no Context.
     */
    private val app: OneCut = OneCut.getInstance()

    /**
     * Colors are resolved to ints once, here; each hex string is handed unchanged to
     * onTextColorSelected, and the trailing numbers count the entries.
     */
    init {
        addColorModel(ContextCompat.getColor(app, R.color.font_color_ffffff), "0xffffff")//1
        addColorModel(ContextCompat.getColor(app, R.color.font_color_8c8a99), "0x8c8a99")//2
        addColorModel(ContextCompat.getColor(app, R.color.font_color_4c4a57), "0x4c4a57")//3
        addColorModel(ContextCompat.getColor(app, R.color.font_color_333333), "0x333333")//4
        addColorModel(ContextCompat.getColor(app, R.color.font_color_000000), "0x000000")//5
        addColorModel(ContextCompat.getColor(app, R.color.font_color_9b1f20), "0x9b1f20")//6
        addColorModel(ContextCompat.getColor(app, R.color.font_color_d82e2c), "0xd82e2c")//7
        addColorModel(ContextCompat.getColor(app, R.color.font_color_eb5432), "0xeb5432")//8
        addColorModel(ContextCompat.getColor(app, R.color.font_color_ef8b39), "0xef8b39")//9
        addColorModel(ContextCompat.getColor(app, R.color.font_color_f5c047), "0xf5c047")//10
        addColorModel(ContextCompat.getColor(app, R.color.font_color_fcf153), "0xfcf153")//11
        addColorModel(ContextCompat.getColor(app, R.color.font_color_b4d24a), "0xb4d24a")//12
        addColorModel(ContextCompat.getColor(app, R.color.font_color_5dbf38), "0x5dbf38")//13
        addColorModel(ContextCompat.getColor(app, R.color.font_color_377d31), "0x377d31")//14
        addColorModel(ContextCompat.getColor(app, R.color.font_color_68e09d), "0x68e09d")//15
        addColorModel(ContextCompat.getColor(app, R.color.font_color_4ca698), "0x4ca698")//16
        addColorModel(ContextCompat.getColor(app, R.color.font_color_5ecdfa), "0x5ecdfa")//17
        addColorModel(ContextCompat.getColor(app, R.color.font_color_3873f6), "0x3873f6")//18
        addColorModel(ContextCompat.getColor(app, R.color.font_color_3666d0), "0x3666d0")//19
        addColorModel(ContextCompat.getColor(app, R.color.font_color_430eb0), "0x430eb0")//20
        addColorModel(ContextCompat.getColor(app, R.color.font_color_6d27f5), "0x6d27f5")//21
        addColorModel(ContextCompat.getColor(app, R.color.font_color_a73adb), "0xa73adb")//22
        addColorModel(ContextCompat.getColor(app, R.color.font_color_ec66ad), "0xec66ad")//23
        addColorModel(ContextCompat.getColor(app, R.color.font_color_cc2d9e), "0xcc2d9e")//24
        addColorModel(ContextCompat.getColor(app, R.color.font_color_cc2d57), "0xcc2d57")//25
        addColorModel(ContextCompat.getColor(app, R.color.font_color_701339), "0x701339")//26
        addColorModel(ContextCompat.getColor(app, R.color.font_color_3e2a23), "0x3e2a23")//27
        addColorModel(ContextCompat.getColor(app, R.color.font_color_592f18), "0x592f18")//28
        addColorModel(ContextCompat.getColor(app, R.color.font_color_835932), "0x835932")//29
        addColorModel(ContextCompat.getColor(app, R.color.font_color_a67c39), "0xa67c39")//30
    }

    private fun addColorModel(color: Int, hex: String) {
        val model = ColorModel()
        model.color = color
        model.hex = hex
        model.isSelected = false
        colorModels.add(model)
    }

    override fun getItemCount(): Int {
        return colorModels.size
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.b_, parent, false)
        return ColorViewHolder(view)
    }
    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val model = colorModels[position]
        (holder.colorView.background.mutate() as GradientDrawable).setColor(model.color)

        // After a click exactly one frame shows, because the click handler sets only the clicked
        // model's flag to true.
        if (model.isSelected) {
            holder.selectFrame.visibility = View.VISIBLE
        } else {
            holder.selectFrame.visibility = View.GONE
        }

        // A new listener is created on every bind so it captures this bind's position; the full
        // rebind after a click refreshes all of them.
        holder.itemView.setOnClickListener(ColorClickListener(this, model, position))
    }
    class ColorViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorView: View = itemView.findViewById(R.id.ce)
        val selectFrame: View = itemView.findViewById(R.id.js)
    }

    /**
     * addColorModel overwrites these defaults for every entry in the list.
     */
    class ColorModel {
        var color = -0x1
        var hex = "ffffff"
        var isSelected: Boolean = false
    }
    /**
     * Gets the resolved color int and the hex label of the clicked swatch, before the selection
     * state changes.
     */
    interface OnColorSelectListener {

        fun onTextColorSelected(color: Int, hex: String)
    }
}
