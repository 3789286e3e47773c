/*
 * Bottom text-editing panel that connects a tab strip, a color list, a font list and a size seek
 * bar to one OnTextSettingListener, and tags every callback with uuid. Tab clicks switch which
 * sub-panel is visible. Those clicks, together with the tab list's scroll callbacks, move the
 * InstructionLayout arrow under the selected tab. Seek bar progress becomes a scale of progress /
 * 100, which is reported live unless ignoreProgress is set, and onTextConfirmed sends the last
 * scale.
 */
package com.jalnerel.onecut.home.view.bottommenu.text

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.home.view.bottommenu.BottomMenuRecyclerView
import com.jalnerel.onecut.home.view.bottommenu.InstructionLayout
import com.picas.onecut.R

@SuppressLint("InflateParams")
class TextLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), SeekBar.OnSeekBarChangeListener, BottomMenuRecyclerView.OnTransitionScrollChangedListener, TextTabAdapter.OnTextSelectListener, TextColorAdapter.OnColorSelectListener, TextFontAdapter.OnFontSelectListener {

    /**
     * Width given to each tab in pixels; the arrow math places tab i at itemWidth * i.
     */
    private val itemWidth: Float
    private val halfItemWidth: Float

    val instructionLayout: InstructionLayout

    private val percentageText: TextView

    val seekBar: SeekBar

    private val textRecyclerView: BottomMenuRecyclerView

    val transparencyLayout: LinearLayout

    val colorRecyclerView: RecyclerView
    val fontRecyclerView: RecyclerView
 
    val textAdapter: TextTabAdapter
    val colorAdapter: TextColorAdapter
    val fontAdapter: TextFontAdapter

    /**
     * Last accumulated scroll of the tab list, kept so a tab click can place the arrow without
     * waiting for a scroll.
     */
    private var scrollOffset = 0
    /**
     * Position of the selected tab; stays 0 until a tab is clicked.
     */
    private var tabIndex = 0

    var onTextSettingListener: OnTextSettingListener? = null
    /**
     * Passed unchanged as the first argument of every OnTextSettingListener call.
     */
    var uuid = ""
    private var textScale = 1f
    // When set, the next progress change only updates the label and is not reported
    var ignoreProgress = false

    init {
        itemWidth = DensityUtils.dpToPx(context, 75f).toFloat()
        halfItemWidth = itemWidth / 2
        // Inflated with no parent and then added as a child with addView at the end of init.
        val view = LayoutInflater.from(context).inflate(R.layout.ah, null, false)
        instructionLayout = view.findViewById(R.id.lb)

        percentageText = view.findViewById(R.id.lj)

        seekBar = view.findViewById(R.id.lf)

        textRecyclerView = view.findViewById(R.id.le)

        transparencyLayout = view.findViewById(R.id.lh)

        colorRecyclerView = view.findViewById(R.id.cd)
        fontRecyclerView = view.findViewById(R.id.ed)

        textRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        textAdapter = TextTabAdapter()
        textAdapter.onSelectTextListener = this
        textRecyclerView.adapter = textAdapter

        colorAdapter = TextColorAdapter()
        colorRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        colorRecyclerView.adapter = colorAdapter
        colorAdapter.onSelectTextColorListener = this


        fontAdapter = TextFontAdapter()
        fontRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        fontRecyclerView.adapter = fontAdapter
        fontAdapter.setOnSelectTextFontListener(this)


        // Scroll updates from the tab list keep scrollOffset and the arrow position current.
        textRecyclerView.onTransitionScrollChangedListener = this

        seekBar.setOnSeekBarChangeListener(this)

        view.findViewById<TextView>(R.id.l7).setOnClickListener {
            // Reports textScale as last set by a progress change; it stays 1 until one happens.
            instructionLayout.visibility = View.GONE
            onTextSettingListener?.onTextConfirmed(uuid, textScale)
        }

        addView(view)
    }

    override fun onTransitionScrolled(scrollX: Int) {
        scrollOffset = scrollX
        // With itemWidth 150, tab 2 and a scroll of 40, this gives 150 * 2 + 75 - 40 = 335, the
        // tab's center after scrolling.
        instructionLayout.centerX = itemWidth * tabIndex + halfItemWidth - scrollX
    }

    @SuppressLint("SetTextI18n")
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // A reported change updates the scale and notifies the listener; progress 150 gives scale
        // 1.5 and the label 150%.
        if (!ignoreProgress) {
            textScale = progress / 100f
            onTextSettingListener?.onTextScaleChanged(uuid, textScale)
            percentageText.text = "$progress%"

        } else {
            // On this path the scale and label still follow the bar, but the listener is not
            // called and the flag resets, so only one change is swallowed. If setProgress leaves
            // the value unchanged, the flag stays set until the next change of any source.
            textScale = progress / 100f
            percentageText.text = "$progress%"
            ignoreProgress = false
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    override fun onTextTabSelected(tabType: Int, index: Int) {
        tabIndex = index

        when (tabType) {
            // Hides the arrow panel and reports it hidden, but leaves the sub-panel visibility as
            // it was.
            TextTabAdapter.TYPE_GONE -> {
                instructionLayout.visibility = View.GONE
                onTextSettingListener?.onTextEditHidden(uuid)
            }
            // Each of these three tabs shows exactly one of the font, color or transparency
            // sub-panels.
            TextTabAdapter.TYPE_SHOW -> {
                instructionLayout.visibility = View.VISIBLE
                colorRecyclerView.visibility = View.GONE
                transparencyLayout.visibility = View.GONE
                fontRecyclerView.visibility = View.VISIBLE
            }
            TextTabAdapter.TYPE_COLOR -> {
                instructionLayout.visibility = View.VISIBLE
                transparencyLayout.visibility = View.GONE
                colorRecyclerView.visibility = View.VISIBLE
                fontRecyclerView.visibility = View.GONE
            }
            TextTabAdapter.TYPE_TRANSPARENCY -> {
                instructionLayout.visibility = View.VISIBLE
                transparencyLayout.visibility = View.VISIBLE
                colorRecyclerView.visibility = View.GONE
                fontRecyclerView.visibility = View.GONE
            }
        }

        // Point the arrow at the selected tab, taking the list's scroll into account
        instructionLayout.centerX = itemWidth * tabIndex + halfItemWidth - scrollOffset

    }

    override fun onTextColorSelected(color: Int, hex: String) {
        onTextSettingListener?.onTextColorChanged(uuid, color, hex)

    }

    /**
     * Null typefaces are dropped, so the listener's typeface argument is never null.
     */
    override fun onFontSelected(typeface: Typeface?, fontName: String) {
        if (typeface != null) {

            onTextSettingListener?.onTextFontChanged(uuid, typeface, fontName)
        }
    }

    /**
     * Every callback carries uuid first; scale arguments are progress / 100.
     */
    interface OnTextSettingListener {

        fun onTextScaleChanged(uuid: String, scale: Float)

        fun onTextColorChanged(uuid: String, color: Int, hex: String)

        fun onTextFontChanged(uuid: String, typeface: Typeface, fontName: String)

        fun onTextEditHidden(uuid: String)

        fun onTextConfirmed(uuid: String, scale: Float)
    }
}
