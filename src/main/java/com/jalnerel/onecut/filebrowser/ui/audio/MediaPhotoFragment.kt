/*
 * Shows the host activity's photo list in a four-column grid and lets the user toggle items as
 * selected. The host must be a VideoPhotoActivity, whose list feeds the adapter in onCreateView. A
 * message subscribed under "action_media_video_fragment" arrives in onReceive, which reloads that
 * list into the adapter or shows the empty layout. Each click updates the adapter's selection and
 * then shows or hides the activity's addTv hint.
 */
package com.jalnerel.onecut.filebrowser.ui.audio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.filebrowser.base.BaseFragment
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.ui.VideoPhotoActivity
import com.jalnerel.onecut.filebrowser.ui.adapter.MediaShowAdapter
import com.jalnerel.onecut.filebrowser.ui.adapter.MediaShowAdapter.OnItemClickListener
import com.jalnerel.onecut.filebrowser.ui.decoration.GridSpacingItemDecoration
import com.picas.onecut.R

open class MediaPhotoFragment : BaseFragment(), OnItemClickListener {
    private lateinit var activity:VideoPhotoActivity
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyLayout: LinearLayout
    lateinit var adapter: MediaShowAdapter
    /**
     * Column count, used both for the spacing decoration and for the GridLayoutManager so they
     * stay aligned.
     */
    private var spanCount = 4

    // The tab's list in the activity; VideoFragment and MediaAllFragment show another one.
    protected open fun mediaList(activity: VideoPhotoActivity): ArrayList<FileEntity> = activity.photoList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment is attached to any other activity; this field must be
        // set here because onCreateView and onReceive both read it.
        activity = getActivity() as VideoPhotoActivity
        // Paired with unsubscribe under the same key in onDestroy.
        subscribe("action_media_video_fragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bf, container, false)
        emptyLayout = view.findViewById(R.id.g4)
        recyclerView = view.findViewById(R.id.g_)
        // A 2dp gap, converted to pixels for the current screen density.
        val spacing = DensityUtils.dpToPx(activity, 2)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(spanCount, spacing, false))
        // With no animator, the notifyItemChanged calls in onItemClick redraw cells at once
        // instead of cross-fading.
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = GridLayoutManager(activity, spanCount)
        adapter = MediaShowAdapter(activity, mediaList(activity), this)
        adapter.resetCheckStates()
        recyclerView.adapter = adapter
        return view
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        LogWriter.writeMessage("dev-MediaPhotoFragment--")
        // Re-reads the activity's list on every message, so the grid reflects whatever the
        // activity holds now.
        if (mediaList(activity).isEmpty()) {
            showEmptyState(true)
        } else {
            showEmptyState(false)
            adapter.setData(mediaList(activity))
            refreshSelectionHint()
        }
    }

    override fun onItemClick(clickedPosition: Int) {
        // Clicks on the last four adapter positions are ignored; with 10 items only positions 0 to
        // 5 act.
        if (clickedPosition < adapter.items.size - 4) {
            adapter.toggleSelected(clickedPosition)
            // checkedPositions keeps every position ever clicked, without duplicates, and each is
            // redrawn below.
            if (!adapter.checkedPositions.contains(clickedPosition)) {
                adapter.checkedPositions.add(clickedPosition)
            }
            // Read after the toggle, so it holds the new state; the !! throws if the adapter has
            // no entry for this position.
            val checkStatus = adapter.selectedMap[clickedPosition]!!
            if (!checkStatus) {
                adapter.removeSelected(clickedPosition)
            } else {
                adapter.addSelected(clickedPosition)
            }
            for (position in adapter.checkedPositions) {
                adapter.notifyItemChanged(position)
            }
            refreshSelectionHint()
        }
    }

    /**
     * Shows addTv while at least one item is selected and hides it otherwise, touching visibility
     * only when it must change.
     */
    private fun refreshSelectionHint(){
        val textView = activity.addTv
        if (adapter.selectedPositions.size > 0) {
            if (textView.visibility == View.GONE) {
                textView.visibility = View.VISIBLE
            }
        } else {
            if (textView.visibility == View.VISIBLE) {
                textView.visibility = View.GONE
            }
        }
    }

    private fun showEmptyState(isShow: Boolean) {
        if (isShow) {
            recyclerView.visibility = View.GONE
            emptyLayout.visibility = View.VISIBLE
        } else {
            // The grid is shown and the empty layout hidden only when the grid was hidden before.
            if (recyclerView.visibility == View.GONE) {
                recyclerView.visibility = View.VISIBLE
                emptyLayout.visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unsubscribe("action_media_video_fragment")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
