/*
 * Hosts the editing panel for one item: edit, split, copy and delete buttons, a first-level filter
 * list, a second-level option view, a text editor and a full-size strength panel with a seek bar.
 * Tapping the list opens second-level options. Choosing an option saves a copy of it, and adjust
 * options also open the strength panel, where seek-bar previews are kept until OK commits them or
 * cancel restores the copy. Each change is first recorded in the shared FilterMenu instance;
 * FilterCmdHelper then builds the command strings, which go with the item to the
 * EditLayoutCallback. setEditLayoutCallback must run before any tap or preview, because callBack
 * is lateinit.
 */
package com.jalnerel.onecut.filter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.analytics.EventTracker
import com.jalnerel.onecut.filter.adapter.FilterLinearLayoutManager
import com.jalnerel.onecut.filter.adapter.FirstFilterMenuAdapter
import com.jalnerel.onecut.filter.command.FilterCmdHelper
import com.jalnerel.onecut.filter.customeview.FilterSeekBar
import com.jalnerel.onecut.filter.customeview.SecondEditView
import com.jalnerel.onecut.filter.menu.FilterMenu
import com.jalnerel.onecut.home.view.bottommenu.text.TextLayout
import com.picas.onecut.R

class FilterEditLayout : FrameLayout, View.OnClickListener, FirstFilterMenuAdapter.OnFilterClickListener, FilterSeekBar.ValueCallback,
        SecondEditView.FilterChangeCallback {

    /**
     * Receives every edit the layout produces; each method also gets editMode so the host can tell
     * which mode the change belongs to.
     */
    interface EditLayoutCallback {
        fun onEditModeChanged(editMode: Int)
        fun onDeleteClicked(editMode: Int, key: String)
        fun onSplitClicked(editMode: Int, videoKey: String, mApplyEffectKey: String)
        fun onCopyClicked(editMode: Int, key: String, filterTag: String)
        fun onFilterItemChanged(filterItem: FilterMenu.FilterItem, videoFilter: String, audioFilter: String, key: String, editMode: Int)
        fun onFilterItemUpdated(item: FilterMenu.FilterItem, videoFilter: String, audioFilter: String, filterKey: String, editMode: Int)
        fun onSliderValueChanged(value: String, filterType: Int, editMode: Int)
        fun getPositionTime(key: String, editMode: Int, isStart: Boolean): Long
    }

    /**
     * Set only through setEditLayoutCallback; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callBack: EditLayoutCallback
    /**
     * Key of the item being edited, passed unchanged to every callback that takes a key.
     */
    @JvmField
    var filterKey = ""
    /**
     * Passed as the third argument of the split and copy callbacks.
     */
    @JvmField
    var applyEffectTag = ""
    private lateinit var inflater: LayoutInflater
    @JvmField
    var filterTypeAdapter: FirstFilterMenuAdapter? = null
    private lateinit var filterTypeLayout: RecyclerView
    lateinit var secondEditView: SecondEditView
    private lateinit var editBtnLayout: FrameLayout
    private lateinit var cutLayout: LinearLayout
    private lateinit var copyLayout: LinearLayout
    private lateinit var deleteLayout: LinearLayout
    /**
     * Selects behaviour: 4 makes the edit button open the text editor, 0 and 2 turn on analytics,
     * and the default -1 matches none of these.
     */
    @JvmField
    var editMode: Int = -1
    lateinit var textLayout: TextLayout
    private lateinit var editAdjustBigLayout: FrameLayout
    private lateinit var adjustBigText: TextView
    private lateinit var filterSeekBar: FilterSeekBar

    /**
     * Live reference to the chosen option; OK and cancel write strength back into this same
     * object.
     */
    private var selectedFilter: FilterMenu.FilterItem? = null
    /**
     * Separate object, reused on every selection, holding copied values that cancel restores
     * strength and cmdValue from.
     */
    private var tempFilter: FilterMenu.FilterItem = FilterMenu.FilterItem()
    /**
     * This is the item from the last preview. It is cleared when a filter is selected.
     */
    private var lastAdjustedFilter: FilterMenu.FilterItem? = null

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    @SuppressLint("InflateParams", "ClickableViewAccessibility")
    private fun initViews() {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the root's XML layout params are dropped; the view is
        // attached with addView below.
        val view = inflater.inflate(R.layout.bc, null)

        filterTypeLayout = view.findViewById(R.id.io)
        filterTypeLayout.layoutManager = FilterLinearLayoutManager(context)

        secondEditView = view.findViewById(R.id.cy)
        secondEditView.setSecondFilterChangeCallBack(this)

        editBtnLayout = view.findViewById(R.id.eb)

        val edit = view.findViewById<ImageView>(R.id.f6)
        cutLayout = view.findViewById(R.id.f4)
        copyLayout = view.findViewById(R.id.f0)
        deleteLayout = view.findViewById(R.id.f5)
        textLayout = view.findViewById(R.id.lc)

        editAdjustBigLayout = view.findViewById(R.id.e_)
        // The strength panel consumes every touch, so taps don't reach the lists beneath it while
        // it is shown.
        editAdjustBigLayout.setOnTouchListener(EmptyTouchListener)
        val cancel = view.findViewById<ImageView>(R.id.f1)
        val ok = view.findViewById<ImageView>(R.id.f2)
        adjustBigText = view.findViewById(R.id.mg)
        filterSeekBar = view.findViewById(R.id.j3)
        filterSeekBar.setValueChangeListener(this)

        addView(view)

        edit.setOnClickListener(this)
        cutLayout.setOnClickListener(this)
        copyLayout.setOnClickListener(this)
        deleteLayout.setOnClickListener(this)
        cancel.setOnClickListener(this)
        ok.setOnClickListener(this)

        // Property initializers have already set this to null, so a new adapter is created here.
        if (filterTypeAdapter == null) {
            filterTypeAdapter = FirstFilterMenuAdapter()
        }
        filterTypeLayout.adapter = filterTypeAdapter
        // Item taps come back to this layout through onFilterClick.
        filterTypeAdapter?.listener = this
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Reacts only to this view's own visibility, not an ancestor's; on hiding, the selected
        // option's stored strength is applied and previewed again, which also makes it
        // lastAdjustedFilter.
        if (changedView == this && visibility != View.VISIBLE && selectedFilter != null) {
            val strength = selectedFilter!!.strength
            FilterSeekBar.applyEffectValue(strength, selectedFilter!!)
            onPreviewUpdated(selectedFilter!!)
        }
    }

    fun setOnTextSettingListener(onTextSettingListener: TextLayout.OnTextSettingListener) {
        textLayout.onTextSettingListener = onTextSettingListener
    }

    fun setEditLayoutCallback(callBack: EditLayoutCallback) {
        this.callBack = callBack
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Edit button: in mode 4 swaps the buttons for the text editor, otherwise for the
            // first-level filter list.
            R.id.f6 -> {
                if (editMode == 4) {
                    editBtnLayout.visibility = View.GONE
                    textLayout.visibility = View.VISIBLE
                } else {
                    if (editMode == 0) {
                        EventTracker.getInstance().logEvent("video_effect_click")
                    }
                    editBtnLayout.visibility = View.GONE
                    filterTypeLayout.visibility = View.VISIBLE
                }
            }
            // Split, copy and delete hand the current filterKey, and for split and copy also
            // applyEffectTag, to the host.
            R.id.f4 -> callBack.onSplitClicked(editMode, filterKey, applyEffectTag)
            R.id.f0 -> callBack.onCopyClicked(editMode, filterKey, applyEffectTag)
            R.id.f5 -> callBack.onDeleteClicked(editMode, filterKey)
            // Cancel restores the strength and cmdValue saved in tempFilter, previews the restored
            // item, then also records tempFilter in FilterMenu.
            R.id.f1 -> {
                setListVisible(true)
                editAdjustBigLayout.visibility = View.GONE
                if (selectedFilter != null) {
                    selectedFilter!!.strength = tempFilter.strength
                    selectedFilter!!.cmdValue = tempFilter.cmdValue
                    onPreviewUpdated(selectedFilter!!)
                }
                FilterMenu.instance.onItemChanged(tempFilter)
            }
            // OK commits only the last seek-bar preview; if nothing was previewed since
            // onFilterSelected cleared lastAdjustedFilter, it just closes the panel.
            R.id.f2 -> {
                setListVisible(true)
                editAdjustBigLayout.visibility = View.GONE
                // Local copies allow smart casts, since the properties are mutable.
                val selectedFilter = this.selectedFilter
                val adjustTempFilter = this.lastAdjustedFilter
                if (selectedFilter != null && adjustTempFilter != null) {
                    selectedFilter.strength = adjustTempFilter.strength
                    FilterSeekBar.applyEffectValue(adjustTempFilter.strength, selectedFilter)
                    FilterMenu.instance.onItemChanged(selectedFilter)

                    // Index 0 goes to the host as the video filter string and index 1 as the audio
                    // one, built after FilterMenu holds the committed item.
                    val filterCmds = FilterCmdHelper.buildFilterStrings()
                    StringBuilder("vf:").append(filterCmds[0]).append(",af:").append(filterCmds[1])
                    LogWriter.writeMessage("zx-FilterCmdHelper")
                    callBack.onFilterItemChanged(selectedFilter, filterCmds[0], filterCmds[1], filterKey, editMode)
                    // Highlights the option's group again in the second-level view.
                    secondEditView.selectItem(selectedFilter.parentType)
                }
            }
        }
    }

    /**
     * Handles taps in the first-level list: type 109 is applied at once, other types open or close
     * the second-level view.
     */
    override fun onFilterClick(item: FilterMenu.FilterItem, position: Int) {
        // 事件统计
        if (editMode == 0) {
            when (item.filterType) {
                102 -> EventTracker.getInstance().logEvent("click_adjust")
                101 -> EventTracker.getInstance().logEvent("click_filter")
                107 -> EventTracker.getInstance().logEvent("click_equalizer")
                103 -> EventTracker.getInstance().logEvent("click_rotate")
                104 -> EventTracker.getInstance().logEvent("click_crop")
                109 -> EventTracker.getInstance().logEvent("click_mute")
            }
        }
        // 110 loads the start position and 111 the end position from the host into the
        // second-level view.
        if (item.filterType == 110) {
            val inProgress = callBack.getPositionTime(filterKey, editMode, true)
            secondEditView.setStartTime(inProgress)
        } else if (item.filterType == 111) {
            val inProgress = callBack.getPositionTime(filterKey, editMode, false)
            secondEditView.setEndTime(inProgress)
        }
        if (item.filterType == 109) {
            // With strength 1 the tapped item is recorded, but only each 108 item is sent to the
            // host, with commands rebuilt per item; otherwise the 109 item itself is sent.
            if (item.strength == 1) {
                FilterMenu.instance.onItemChanged(item)
                for (menuItem in FilterMenu.instance.allItems) {
                    if (menuItem.filterType == 108) {
                        FilterMenu.instance.onItemChanged(menuItem)
                        val filterCmds = FilterCmdHelper.buildFilterStrings()
                        callBack.onFilterItemChanged(menuItem, filterCmds[0], filterCmds[1], filterKey, editMode)
                    }
                }
            } else {
                FilterMenu.instance.onItemChanged(item)
                val filterCmds = FilterCmdHelper.buildFilterStrings()
                callBack.onFilterItemChanged(item, filterCmds[0], filterCmds[1], filterKey, editMode)
            }
            secondEditView.visibility = View.GONE
            selectedPosition = position
        } else {
            // Tapping the open item again closes it. E.g. tapping position 2 opens it, tapping 2
            // again hides it and clears the adapter highlight, and tapping 3 shows item 3's
            // options instead. selectedPosition is kept on close, so a later tap on 2 reopens it.
            if (secondEditView.visibility == View.VISIBLE && selectedPosition == position) {
                secondEditView.visibility = View.GONE
                filterTypeAdapter?.selectedPosition = -1
            } else {
                selectedPosition = position
                secondEditView.setFilters(item)
                secondEditView.visibility = View.VISIBLE
            }
        }
        filterTypeAdapter?.refresh()
    }

    /**
     * Position whose second-level options were last opened or applied; separate from the adapter's
     * own selectedPosition.
     */
    @JvmField
    var selectedPosition = -1

    /**
     * Called when an option is chosen in the second-level view; clearing lastAdjustedFilter means
     * OK only commits previews made after this point.
     */
    override fun onFilterSelected(item: FilterMenu.FilterItem) {
        StringBuilder("onFilterAdjustClicked:").append(item)
        lastAdjustedFilter = null
        when (item.parentType) {
            // Only 102 options open the strength panel, with the seek bar bound to this item;
            // other options just hide the lists.
            102 -> {
                trackFilterEvent(item)
                editAdjustBigLayout.visibility = View.VISIBLE
                filterSeekBar.bind(adjustBigText, item, 102)
            }
            else -> {
            }
        }
        // Field-by-field copy, so later changes to item leave the saved values untouched.
        tempFilter.parentType = item.parentType
        tempFilter.filterType = item.filterType
        tempFilter.cmdValue = item.cmdValue
        tempFilter.strength = item.strength
        selectedFilter = item
        // Hiding the lists also notifies the host through onEditModeChanged.
        setListVisible(false)
    }

    /**
     * Applies an option at once, without the strength panel, and notifies the host through
     * onFilterItemChanged.
     */
    override fun onFilterPreview(item: FilterMenu.FilterItem) {
        trackFilterEvent(item)
        FilterMenu.instance.onItemChanged(item)
        val filterCmds = FilterCmdHelper.buildFilterStrings()
        StringBuilder("vf:").append(filterCmds[0]).append(",af:").append(filterCmds[1])
        LogWriter.writeMessage("zx-FilterCmdHelper")
        callBack.onFilterItemChanged(item, filterCmds[0], filterCmds[1], filterKey, editMode)
        // For 108, 110 and 111 the first-level highlight is cleared.
        if (item.filterType == 108
                || item.filterType == 110
                || item.filterType == 111) {
            filterTypeAdapter?.selectedPosition = -1
        }
        if (item.filterType == 108) {
            // Keep the mute item in step with the volume level
            for (menuItem in FilterMenu.instance.allItems) {
                if (menuItem.filterType == 109) {
                    // E.g. a volume strength of 0 sets the 109 item's strength to 0; any other
                    // value, such as 50, sets it to 1.
                    menuItem.strength = if (item.strength == 0) 0 else 1
                    FilterMenu.instance.onItemChanged(menuItem)
                }
            }
        }

        filterTypeAdapter?.refresh()
        secondEditView.selectItem(item.parentType)
    }

    /**
     * Both slider callbacks forward key and value unchanged, plus editMode, to the host's
     * onSliderValueChanged.
     */
    override fun onFilterParamChanged(key: String, value: Int) {
        callBack.onSliderValueChanged(key, value, editMode)
    }

    override fun onValueChanged(key: String, value: Int) {
        callBack.onSliderValueChanged(key, value, editMode)
    }

    /**
     * Preview and commit do the same thing: record the item, send rebuilt commands through
     * onFilterItemUpdated, and keep the item as lastAdjustedFilter for OK.
     */
    override fun onPreviewUpdated(item: FilterMenu.FilterItem) {
        FilterMenu.instance.onItemChanged(item)
        val filterCmds = FilterCmdHelper.buildFilterStrings()
        callBack.onFilterItemUpdated(item, filterCmds[0], filterCmds[1], filterKey, editMode)
        lastAdjustedFilter = item
    }

    override fun onPreviewCommitted(item: FilterMenu.FilterItem) {
        FilterMenu.instance.onItemChanged(item)
        val filterCmds = FilterCmdHelper.buildFilterStrings()
        callBack.onFilterItemUpdated(item, filterCmds[0], filterCmds[1], filterKey, editMode)
        lastAdjustedFilter = item
    }

    /**
     * Returns to the starting state: only the edit buttons visible, every panel hidden, and no
     * font, color or text entry marked selected. selectedFilter, editMode and the keys stay as
     * they are.
     */
    fun resetMenus() {
        editBtnLayout.visibility = View.VISIBLE
        filterTypeLayout.visibility = View.GONE
        secondEditView.visibility = View.GONE
        editAdjustBigLayout.visibility = View.GONE
        textLayout.instructionLayout.visibility = View.GONE
        textLayout.transparencyLayout.visibility = View.GONE
        textLayout.colorRecyclerView.visibility = View.GONE
        textLayout.fontRecyclerView.visibility = View.GONE
        textLayout.visibility = View.GONE

        val fontAdapter = textLayout.fontAdapter
        var size = fontAdapter.fontModels.size
        for (i in 0 until size) {
            fontAdapter.fontModels[i].isSelected = false
        }
        // Each adapter is told its whole list changed, so the cleared selections are redrawn.
        fontAdapter.notifyDataSetChanged()

        val colorAdapter = textLayout.colorAdapter
        size = colorAdapter.colorModels.size
        for (i in 0 until size) {
            colorAdapter.colorModels[i].isSelected = false
        }
        colorAdapter.notifyDataSetChanged()

        val textAdapter = textLayout.textAdapter
        size = textAdapter.textModels.size
        for (i in 0 until size) {
            textAdapter.textModels[i].isSelected = false
        }
        textAdapter.notifyDataSetChanged()
    }

    /**
     * Both lists share one visibility; only hiding notifies the host.
     */
    private fun setListVisible(visible: Boolean) {
        filterTypeLayout.visibility = if (visible) View.VISIBLE else View.GONE
        secondEditView.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) {
            callBack.onEditModeChanged(editMode)
        }
    }

    /**
     * Logs analytics only in edit modes 0 and 2; other modes log nothing.
     */
    private fun trackFilterEvent(item: FilterMenu.FilterItem) {
        if (editMode == 0) {
            // In mode 0 the parentType and filterType checks are independent, so an item matching
            // both logs two events. E.g. parentType 102 with filterType 303 logs only
            // adjust_sharpen.
            when (item.parentType) {
                101 -> EventTracker.getInstance().logFilterChoose(item.filterType)
                107 -> EventTracker.getInstance().logEqualizerChoose(item.filterType)
                102 -> {
                    when (item.filterType) {
                        301 -> EventTracker.getInstance().logEvent("adjust_exposure")
                        302 -> EventTracker.getInstance().logEvent("adjust_contrast")
                        303 -> EventTracker.getInstance().logEvent("adjust_sharpen")
                        304 -> EventTracker.getInstance().logEvent("adjust_temp")
                        305 -> EventTracker.getInstance().logEvent("adjust_saturation")
                        306 -> EventTracker.getInstance().logEvent("adjust_highlight")
                        else -> {
                        }
                    }
                }
                104 -> EventTracker.getInstance().logCropChoose(item.filterType)
                103 -> EventTracker.getInstance().logRotateChoose(item.filterType)
                else -> {
                }
            }
            when (item.filterType) {
                108 -> EventTracker.getInstance().logEvent("click_volum")
                110 -> EventTracker.getInstance().logEvent("click_fade_in")
                111 -> EventTracker.getInstance().logEvent("click_fade_out")
            }
        } else if (editMode == 2) {
            // Mode 2 logs the equalizer choice for parentType 107 and a music event keyed by
            // filterType.
            if (item.parentType == 107) {
                EventTracker.getInstance().logMusicEqualizer(item.filterType)
            }
            when (item.filterType) {
                107 -> EventTracker.getInstance().logEvent("music_equalizer")
                108 -> EventTracker.getInstance().logEvent("music_volum")
                110 -> EventTracker.getInstance().logEvent("music_fade_in")
                111 -> EventTracker.getInstance().logEvent("music_fade_out")
            }
        }
    }
}
