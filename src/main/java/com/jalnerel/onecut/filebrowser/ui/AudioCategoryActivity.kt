/*
 * Shows one audio category as a list of download records read from the update database. onCreate
 * reads the category and a type flag from the intent extras, fills the header, then loads records
 * under a key built from the type and the category's versionCode and hands them to the adapter.
 * The adapter reports each finished download back through onAudioDownloaded, which deletes that
 * record's entry under the matching key. The adapter is released when the activity is destroyed.
 */
package com.jalnerel.onecut.filebrowser.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util.findView
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.filebrowser.base.BaseActivity
import com.jalnerel.onecut.filebrowser.ui.adapter.AudioCategoryAdapter
import com.jalnerel.onecut.filebrowser.ui.decoration.ListSpacingItemDecoration
import com.jalnerel.onecut.update.db.UpdateDbHelper
import com.jalnerel.onecut.model.DownloadRecord
import com.jalnerel.onecut.model.UpdateInfo
import com.picas.onecut.R

class AudioCategoryActivity : BaseActivity(),AudioCategoryAdapter.OnAudioDownloadedListener {

    private lateinit var mRecyclerView:RecyclerView

    private val items = ArrayList<DownloadRecord>()

    private lateinit var mAdapter:AudioCategoryAdapter

    private var type = 0

    lateinit var mReceiveCategoryInfo:UpdateInfo

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_category)


        // The !! throws when no "param1" extra is present, so callers must always pass the
        // category.
        mReceiveCategoryInfo = intent.getParcelableExtra<UpdateInfo>("param1")!!
        // Type 0 selects the music title and 1 the effect title; a missing extra falls back to 0.
        type = intent.getIntExtra("param2",0)

        findView<RelativeLayout>(R.id.back_layout).setOnClickListener(BackClickListener(this))

        val titleTV = findView<TextView>(R.id.title_text)
        // Any other type leaves the title text as the layout sets it.
        when(type){
            0 -> titleTV.text = getString(R.string.audio_category_add_music)
            1 -> titleTV.text = getString(R.string.audio_category_add_effect)
        }

        val categoryTV = findView<TextView>(R.id.category_name_text)
        categoryTV.text = mReceiveCategoryInfo.name

        val mPhotoIV = findView<ImageView>(R.id.category_image)
        Glide.with(this).load(mReceiveCategoryInfo.downloadUrl).into(mPhotoIV)


        mRecyclerView = findView(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        // The 26 dp gap is converted to pixels for the current screen density.
        mRecyclerView.addItemDecoration(ListSpacingItemDecoration(
                    DensityUtils.dpToPx(OneCut.appContext,26)
        ))

        // any type other than music is treated as an effect category here
        val name = if (type == 0) {
            "audio_music_item" + mReceiveCategoryInfo.versionCode
        } else {
            "audio_effect_item" + mReceiveCategoryInfo.versionCode
        }
        // For example, type 0 with versionCode 5 reads the list stored under "audio_music_item5".
        items.addAll(UpdateDbHelper.instance.getAudioList(name))

        mAdapter = AudioCategoryAdapter(this,items,type,this)
        mRecyclerView.adapter = mAdapter

    }

    override fun onAudioDownloaded(d: DownloadRecord) {
        // Only types 0 and 1 build a key; any other type returns without deleting anything.
        val name = when(type){
            0 -> "audio_music_item" + mReceiveCategoryInfo.versionCode
            1 -> "audio_effect_item" + mReceiveCategoryInfo.versionCode
            else -> return
        }
        val dbHelper = UpdateDbHelper.instance
        // The entry is matched by the record's extra under the same key format onCreate uses.
        dbHelper.execute(UpdateDbHelper.DeleteItemAction(name,d.extra))
    }

    private class BackClickListener(val activity: AudioCategoryActivity):View.OnClickListener{
        override fun onClick(v: View?) {
            activity.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdapter.release()
    }
}
