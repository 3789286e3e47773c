/*
 * A frame panel that edits one FilterItem at a time: setFilters hides all three sub-panels, then
 * shows the preset list, the de-shake switch or the seek bar according to the item's filterType.
 * Preset lists are refilled from FilterMenu.instance only when the type differs from currentType,
 * and reset clears currentType so the next call reloads. List selections, switch toggles and seek
 * bar values are all forwarded to the lateinit FilterChangeCallback, so
 * setSecondFilterChangeCallBack must run before any user input. The adapter reports previews into
 * lastFilter, which the mf click copies back onto currentFilter before hiding the panel.
 */
package com.jalnerel.onecut.filter.customeview

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.analytics.EventTracker
import com.jalnerel.onecut.filter.adapter.FilterLinearLayoutManager
import com.jalnerel.onecut.filter.adapter.SecondFilterMenuAdapter
import com.jalnerel.onecut.filter.menu.FilterMenu
import com.jalnerel.onecut.filter.menu.FilterMenu.FilterItem
import com.picas.onecut.R

/**
 * The suppression covers the inflate call with a null root in initViews; the inflated view is then
 * attached with addView.
 */
@SuppressLint("InflateParams")
class SecondEditView : FrameLayout, View.OnClickListener, SecondFilterMenuAdapter.OnFilterSelectListener, FilterSeekBar.ValueCallback {

    private lateinit var inflater: LayoutInflater
    private lateinit var filtersLayout: RecyclerView

    private lateinit var deShakeLayout: RelativeLayout

    private lateinit var progressLayout: RelativeLayout

    private lateinit var deShakeDesc: TextView
    private lateinit var deShakeBtn: SwitchCompat

    private lateinit var progressDesc: TextView
    private lateinit var seekBar: FilterSeekBar

    private var adapter: SecondFilterMenuAdapter? = null

    /**
     * lastFilter is whatever the adapter last passed to onPreviewCommitted or onPreviewUpdated;
     * currentFilter is the item from the last setFilters, or null after reset.
     */
    private var lastFilter: FilterItem? = null
    private var currentFilter: FilterItem? = null

    private lateinit var callback: FilterChangeCallback

    /**
     * Starting at -1 means no real type matches, so the first setFilters for any list type always
     * loads its items.
     */
    private var currentType = -1

    /**
     * The adapter receives these list objects, and loadFilters refills them in place rather than
     * replacing them.
     */
    private val filtersType101 = ArrayList<FilterItem>()
    private val filtersType102 = ArrayList<FilterItem>()
    private val filtersType103 = ArrayList<FilterItem>()
    private val filtersType104 = ArrayList<FilterItem>()
    private val filtersType107 = ArrayList<FilterItem>()

    private var selectedId = -1
    private var trackUuid = ""

    private var uuidChanged = true

    /**
     * reset runs even when the uuid is unchanged, so calling this with the same uuid still forces
     * the next setFilters to reload its list.
     */
    fun setTrackUUID(uuid: String) {
        uuidChanged = (trackUuid != uuid)
        trackUuid = uuid
        reset()
    }

    /**
     * Every constructor calls initViews, so all lateinit views exist before any public setter can
     * be used.
     */
    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initViews()
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {
        initViews()
    }

    private fun initViews() {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view: View = inflater.inflate(R.layout.bd, null)
        filtersLayout = view.findViewById(R.id.ip)
        filtersLayout.layoutManager = FilterLinearLayoutManager(context)

        deShakeLayout = view.findViewById(R.id.ik)
        progressLayout = view.findViewById(R.id.`in`)

        deShakeDesc = view.findViewById(R.id.md)
        deShakeBtn = view.findViewById(R.id.ku)

        progressDesc = view.findViewById(R.id.ml)
        seekBar = view.findViewById(R.id.jo)
        seekBar.setValueChangeListener(this)

        (view.findViewById<TextView>(R.id.mf)).setOnClickListener(this)

        // The adapter reports selections back to this view through onFilterSelected,
        // onFilterAdjust, onPreviewCommitted and onPreviewUpdated.
        adapter = SecondFilterMenuAdapter()
        adapter!!.filterListener = this
        filtersLayout.adapter = adapter
        addView(view)

        // TouchConsumer returns true for every event, so touches that land on the panel itself are
        // consumed and never reach views beneath it.
        setOnTouchListener(TouchConsumer)
    }

    fun setSecondFilterChangeCallBack(callback: FilterChangeCallback) {
        this.callback = callback
    }

    /**
     * The time setters only forward to the seek bar, which initViews has already created.
     */
    fun setStartTime(currentTime: Long) {
        seekBar.setStartTime(currentTime)
    }

    fun setEndTime(currentTime: Long) {
        seekBar.setEndTime(currentTime)
    }

    fun setTrackTime(trackTime: Float) {
        seekBar.setTrackTime(trackTime)
    }

    /**
     * Only currentType and currentFilter are cleared; lastFilter survives, so a later mf click can
     * still copy its values onto a new item of the same type.
     */
    fun reset() {
        currentType = -1
        currentFilter = null;
    }

    /**
     * For example, calling this twice with type 102 loads eqItems on the first call; the second
     * call skips the reload but still scrolls to the top. A type that no branch handles leaves
     * every panel hidden, yet it still becomes currentFilter and currentType.
     */
    fun setFilters(filter: FilterItem) {
        deShakeLayout.visibility = View.GONE
        filtersLayout.visibility = View.GONE

        progressLayout.visibility = View.GONE

        // each filter type shows either a preset list, the de-shake switch or the seek bar
        when (filter.filterType) {
            101 -> {
                if (currentType != filter.filterType) {
                    loadFilters(101)
                    StringBuilder("filter size: ").append(filtersType101.size)
                    LogWriter.writeTagged("you333")
                    adapter!!.updateFilters(101, filtersType101)
                } // else reuse current adapter & data set

                filtersLayout.scrollToPosition(0)
                filtersLayout.visibility = View.VISIBLE
            }
            102 -> {
                if (currentType != filter.filterType) {
                    loadFilters(102)
                    adapter!!.updateFilters(102, filtersType102)
                } // else reuse current adapter & data set

                filtersLayout.scrollToPosition(0)
                filtersLayout.visibility = View.VISIBLE
            }
            103 -> {
                if (currentType != filter.filterType) {
                    loadFilters(103)
                    adapter!!.updateFilters(103, filtersType103)
                } // else reuse current adapter & data set

                filtersLayout.scrollToPosition(0)
                filtersLayout.visibility = View.VISIBLE
            }
            104 -> {
                if (currentType != filter.filterType) {
                    loadFilters(104)
                    adapter!!.updateFilters(104, filtersType104)
                } // else reuse current adapter & data set

                filtersLayout.scrollToPosition(0)
                filtersLayout.visibility = View.VISIBLE
            }
            105 -> {
                deShakeLayout.visibility = View.VISIBLE
                // A new listener is installed on each call so that toggles write into the filter
                // passed this time, not into an earlier one.
                deShakeBtn.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                        filter.strength = if (isChecked) 1 else 0

                        deShakeDesc.text = if (isChecked) {
                            EventTracker.getInstance().logEvent("click_anti_shake_on")
                            resources.getText(R.string.filter_edit_deshake_enable)
                        } else {
                            EventTracker.getInstance().logEvent("click_anti_shake_off")
                            resources.getText(R.string.filter_edit_deshake_disable)

                        }
                        callback.onFilterPreview(filter)
                    }
                })
                // The listener is already attached here, so if this changes the switch's state,
                // onCheckedChanged runs, which logs an event and calls onFilterPreview.
                deShakeBtn.isChecked = (filter.strength == 1)
                deShakeDesc.text = if (deShakeBtn.isChecked) {
                    resources.getText(R.string.filter_edit_deshake_enable)
                } else {
                    resources.getText(R.string.filter_edit_deshake_disable)
                }
            }
            106 -> {

                progressLayout.visibility = View.VISIBLE

                // Each seek bar type passes its own type code to bind along with the label view
                // and the filter; value changes come back through onValueChanged.
                seekBar.bind(progressDesc, filter, 106)

            }
            107 -> {

                if (currentType != filter.filterType) {
                    loadFilters(107)
                    adapter!!.updateFilters(107, filtersType107)
                } // else reuse current adapter & data set

                filtersLayout.scrollToPosition(0)
                filtersLayout.visibility = View.VISIBLE

            }
            108 -> {

                progressLayout.visibility = View.VISIBLE

                seekBar.bind(progressDesc, filter, 108)
            }
            110 -> {
                progressLayout.visibility = View.VISIBLE

                seekBar.bind(progressDesc, filter, 110)

            }
            111 -> {

                progressLayout.visibility = View.VISIBLE

                seekBar.bind(progressDesc, filter, 111)

            }
        }

        currentFilter = filter
        currentType = filter.filterType
    }

    /**
     * setMode receives the position unchanged. The null check only matters before initViews has
     * run.
     */
    fun selectItem(position: Int) {
        if (adapter != null) {
            adapter!!.setMode(position)
        }
    }

    /**
     * Types with no list (105, 106, 108, 110, 111 and unknown values) match no branch and leave
     * every list as it is.
     */
    private fun loadFilters(type: Int) {
        when (type) {
            101 -> {
                filtersType101.clear()
                filtersType101.addAll(FilterMenu.instance.filterItems)
            }
            102 -> {
                filtersType102.clear()
                filtersType102.addAll(FilterMenu.instance.eqItems)
            }
            103 -> {
                filtersType103.clear()
                filtersType103.addAll(FilterMenu.instance.rotateItems)
            }
            104 -> {
                filtersType104.clear()
                filtersType104.addAll(FilterMenu.instance.scaleItems)
            }
            107 -> {
                filtersType107.clear()
                filtersType107.addAll(FilterMenu.instance.audioItems)
            }
        }
    }

    /**
     * With no currentFilter the click does nothing and the panel stays visible. Otherwise the
     * panel becomes INVISIBLE, which keeps its layout space. Before that, if lastFilter has the
     * same filterType, its cmdValue and strength are copied onto currentFilter, enabled is set to
     * 1, and the result is previewed.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.mf) {

            if (currentFilter == null) {
                return
            }

            if (lastFilter != null) {
                if (currentFilter!!.filterType == lastFilter!!.filterType) {
                    currentFilter!!.cmdValue = lastFilter!!.cmdValue
                    currentFilter!!.strength = lastFilter!!.strength
                    currentFilter!!.enabled = 1
                    callback.onFilterPreview(currentFilter!!)
                }
            }

            visibility = View.INVISIBLE
        }
    }

    /**
     * Routing uses parentType: 102 items are sent as selections, while 101, 103, 104 and 107 items
     * are sent as previews; any other parentType reaches neither callback method.
     */
    override fun onFilterSelected(filter: FilterItem) {
        selectedId = filter.filterType
        when (filter.parentType) {
            101, 103, 104 -> callback.onFilterPreview(filter)
            102           -> callback.onFilterSelected(filter)
            107           -> callback.onFilterPreview(filter)
        }
    }

    override fun onFilterAdjust(filter: FilterItem) {
        selectedId = filter.filterType
    }

    /**
     * Committed and updated previews are stored the same way, so whichever arrives last is the one
     * the mf click copies back.
     */
    override fun onPreviewCommitted(filter: FilterItem) {
        lastFilter = filter
    }

    override fun onPreviewUpdated(filter: FilterItem) {
        lastFilter = filter
    }

    /**
     * Seek bar changes pass straight through as a key and value pair, without touching
     * currentFilter.
     */
    override fun onValueChanged(key: String, value: Int) {
        callback.onFilterParamChanged(key, value)
    }

    /**
     * The host implements this: onFilterSelected receives 102 list picks, onFilterPreview receives
     * other list picks, switch toggles and mf copies, and onFilterParamChanged receives seek bar
     * values.
     */
    interface FilterChangeCallback {
        fun onFilterSelected(item: FilterItem)
        fun onFilterPreview(item: FilterItem)
        fun onFilterParamChanged(key: String, value: Int)
    }

    internal object TouchConsumer : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            return true
        }
    }
}
