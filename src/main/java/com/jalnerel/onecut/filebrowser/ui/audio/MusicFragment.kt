/*
 * Shows a two-column grid of audio categories supplied by the host AudioActivity and opens
 * AudioCategoryActivity for the tapped one. The host is cast in onCreate, so the fragment works
 * only inside AudioActivity. categories() is read once when the view is built and again on each
 * tap, and subclasses override it to show a different list.
 */
package com.jalnerel.onecut.filebrowser.ui.audio

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syretor.android.framework.util.dp2px
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.filebrowser.base.BaseFragment
import com.jalnerel.onecut.filebrowser.ui.AudioActivity
import com.jalnerel.onecut.filebrowser.ui.AudioCategoryActivity
import com.jalnerel.onecut.filebrowser.ui.adapter.AudioListAdapter
import com.jalnerel.onecut.filebrowser.ui.decoration.GridSpacingItemDecoration
import com.jalnerel.onecut.model.UpdateInfo
import com.picas.onecut.R

open class MusicFragment : BaseFragment(), AudioListAdapter.OnItemClickListener {

    private lateinit var recyclerView: RecyclerView

    // AudioActivity may refresh it before the view exists.
    var mAdapter: AudioListAdapter? = null

    private val logTag = "zl-MusicFragment--"

    private lateinit var activity: AudioActivity

    private var spanCount = 2

    // The music tab's list; EffectFragment shows the effect list.
    protected open fun categories(activity: AudioActivity): ArrayList<UpdateInfo> = activity.musicCategories

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException when the host is any other activity.
        activity = getActivity() as AudioActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.bi, container, false)

        recyclerView = view.findViewById(R.id.gk)

        // includeEdge is set, so the outer edges get the same 16 dp gap as the space between
        // columns.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(spanCount, OneCut.appContext.dp2px(16), true))
        recyclerView.layoutManager = GridLayoutManager(activity, spanCount)

        val list = categories(activity)

        // onItemClick indexes the same list, so the adapter must show it in the same order.
        mAdapter = AudioListAdapter(activity, list, this)
        recyclerView.adapter = mAdapter

        return view
    }

    override fun onItemClick(position: Int) {

        val intent = Intent(activity, AudioCategoryActivity::class.java)

        intent.putExtra("param1", categories(activity)[position])
        intent.putExtra("param2", activity.currentTab)

        // The tapped UpdateInfo goes as "param1" and the host's current tab as "param2"; request
        // code 100 comes back with the result.
        startActivityForResult(intent, 100)
    }

}
