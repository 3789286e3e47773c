/*
 * Hosts the transition picker strip, an instruction panel and a seek bar, and passes their events
 * to one TransitionListener. Picking an entry stores its position, reports the type, and shows the
 * panel for any type other than -1 or hides it otherwise. The panel is kept horizontally over the
 * picked item by combining the stored position with the latest scroll offset that
 * BottomMenuRecyclerView reports. Seek bar ticks are turned into a fraction that is sent out and
 * shown in the time text.
 */
package com.jalnerel.onecut.home.view.bottommenu.transition

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.home.view.bottommenu.BottomMenuRecyclerView
import com.jalnerel.onecut.home.view.bottommenu.InstructionLayout
import com.picas.onecut.R

class TransitionLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        BottomMenuRecyclerView.OnTransitionScrollChangedListener,
        TransitionAdapter.OnTransitionSelectListener {

    private var transitionListener: TransitionListener? = null
    /**
     * Position of the last picked entry, needed so later scroll events can recentre the panel over
     * it.
     */
    private var position: Int = 0
    private val recyclerView: BottomMenuRecyclerView
    private var progress: Float = 0.toFloat()
    private val adapter: TransitionAdapter
    /**
     * Latest horizontal scroll offset reported by the recycler view, kept so a pick can place the
     * panel without waiting for a scroll.
     */
    private var scrollOffset: Int = 0

    private val itemWidth: Float
    private val halfItemWidth: Float
    private val instructionLayout: InstructionLayout
    private val timeText: TextView
    private val seekBar: SeekBar

    init {

        // Positioning assumes every item is 75dp wide, so item n's centre sits at n * itemWidth +
        // halfItemWidth before scrolling.
        itemWidth = DensityUtils.dpToPx(context, 75F)
        halfItemWidth = itemWidth / 2

        // The view is inflated without a parent and then added as this FrameLayout's only child.
        val view = LayoutInflater.from(context).inflate(R.layout.be, null, false)
        instructionLayout = view.findViewById(R.id.m2)
        timeText = view.findViewById(R.id.ma)
        seekBar = view.findViewById(R.id.m_)
        recyclerView = view.findViewById(R.id.m8)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = TransitionAdapter()
        adapter.setOnSelectTransitionListener(this)
        recyclerView.adapter = adapter
        recyclerView.onTransitionScrollChangedListener = this
        seekBar.setOnSeekBarChangeListener(this)
        view.findViewById<TextView>(R.id.m1).setOnClickListener(this)
        addView(view)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.m1 -> {
                instructionLayout.visibility = View.GONE
                if (null != transitionListener) {
                    // Closing the panel hides it here and also asks the owner to hide the menu.
                    transitionListener!!.onHideRequested()
                }
            }
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Maps the integer progress to a fraction, so 50 becomes 0.5, which is shown as "0.5";
        // this also runs for programmatic changes, because fromUser is ignored.
        this.progress = progress.toFloat() / 100
        if (null != transitionListener) {
            transitionListener!!.onProgress(this.progress)
        }
        timeText.text = this.progress.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * Stores the offset so onTransitionPicked can use it as well.
     */
    override fun onTransitionScrolled(scrollOffset: Int) {
        this.scrollOffset = scrollOffset
        // Keep the instruction layout centered over the selected item while the list scrolls
        instructionLayout.centerX = (position * itemWidth + halfItemWidth - this.scrollOffset)
    }

    override fun onTransitionPicked(type: Int, position: Int) {
        this.position = position
        if (null != transitionListener) {
            transitionListener!!.onTransitionChanged(type)
        }
        // -1 is the "no transition" entry, which hides the panel and sends a hide request after
        // the change has been reported.
        if (type != -1) {
            instructionLayout.visibility = View.VISIBLE
        } else {
            instructionLayout.visibility = View.GONE
            if (null != transitionListener) {
                transitionListener!!.onHideRequested()
            }
        }

        // Example: at density 2, itemWidth is 150px, so position 2 with a scroll of 40px gives 2 *
        // 150 + 75 - 40 = 335.
        instructionLayout.centerX = (this.position * itemWidth + halfItemWidth - scrollOffset)
    }

    /**
     * Exposes the adapter so callers can set the selection through selectPosition or selectType,
     * which does not fire onTransitionPicked.
     */
    fun getAdapter(): TransitionAdapter {
        return adapter
    }

    fun setOnTransitionListener(listener: TransitionListener) {
        this.transitionListener = listener
    }

    fun getInstructionLayout(): InstructionLayout {
        return instructionLayout
    }

    fun getTimeText(): TextView {
        return timeText
    }

    fun getSeekBar(): SeekBar {
        return seekBar
    }

    /**
     * Each callback fires only while a listener is set; onHideRequested can follow
     * onTransitionChanged during the same pick.
     */
    interface TransitionListener {

        fun onTransitionChanged(type: Int)

        fun onProgress(progress: Float)

        fun onHideRequested()
    }
}
