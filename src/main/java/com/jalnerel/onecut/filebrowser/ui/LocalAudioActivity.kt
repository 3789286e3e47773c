/*
 * Shows the audio files found on external storage in a list that can be searched, sorted and
 * refreshed by pulling down. onCreate wires the views and then does one of two things: it shows
 * the entries cached in AppUrls.fileList, or it starts a storage scan whose onScanResult callback
 * fills audioList, refreshes that cache and installs a new LocalAudioAdapter on the UI thread. The
 * text watcher and the editor action fill searchResultList from audioList and hand it to the
 * adapter, and clearing the text brings back the full list. The sort popup calls back
 * onSortSelected, which reorders audioList in place. onDestroy cancels a running scan and releases
 * the adapter and the popup.
 */
package com.jalnerel.onecut.filebrowser.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v4.util.ArrayMap
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util.ViewFinder
import com.jalnerel.onecut.AppUrls
import com.jalnerel.onecut.filebrowser.base.BaseActivity
import com.jalnerel.onecut.filebrowser.file.entity.AudioEntity
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity
import com.jalnerel.onecut.filebrowser.file.manager.FileScanManager
import com.jalnerel.onecut.filebrowser.file.manager.listener.ScanListener
import com.jalnerel.onecut.filebrowser.ui.adapter.LocalAudioAdapter
import com.jalnerel.onecut.filebrowser.ui.adapter.SortPopupAdapter
import com.jalnerel.onecut.filebrowser.ui.decoration.ListSpacingItemDecoration
import com.jalnerel.onecut.filebrowser.tool.KmpMatch
import com.jalnerel.onecut.filebrowser.tool.PinyinHelper
import com.picas.onecut.R
import java.util.Locale

/**
 * description: 本地音乐页面
 */

class LocalAudioActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, TextView.OnEditorActionListener, ScanListener, SortPopupAdapter.OnSortListener {

    private lateinit var mRecyclerView: RecyclerView

    private lateinit var swipe: SwipeRefreshLayout

    private lateinit var searchEt: EditText

    private lateinit var line: View

    private lateinit var searchEmptyLayout: LinearLayout

    private lateinit var noMusicLL: LinearLayout

    private val logTag = "xy-LocalAudioActivity--"

    private var adapter: LocalAudioAdapter? = null

    /**
     * Full set of entries. Rescans and sorts change it in place, and after each rescan rebuild it
     * is copied into AppUrls.fileList.
     */
    private val audioList = ArrayList<AudioEntity>()

    /**
     * Matches for the current search text. The text watcher clears it on every change, while the
     * editor action only adds to it.
     */
    private val searchResultList = ArrayList<AudioEntity>()

    private var scanFinished = false

    /**
     * Built on the first sort click and reused after that. Dismissing it restores the window
     * alpha.
     */
    private var popupWindow: PopupWindow? = null


    companion object {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a6)

        (ViewFinder.find(this, R.id.b7) as RelativeLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        (ViewFinder.find(this, R.id.b9) as RelativeLayout).setOnClickListener(this)
        searchEmptyLayout = ViewFinder.find(this, R.id.bb) as LinearLayout
        noMusicLL = ViewFinder.find(this, R.id.ar) as LinearLayout
        searchEt = ViewFinder.find(this, R.id.bc) as EditText
        line = ViewFinder.find(this, R.id.ba)
        swipe = ViewFinder.find(this, R.id.b_) as SwipeRefreshLayout

        swipe.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent))

        swipe.setOnRefreshListener(this)

        mRecyclerView = ViewFinder.find(this, R.id.b8) as RecyclerView
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        // Item spacing is 26 dp, converted to pixels for the decoration.
        mRecyclerView.addItemDecoration(ListSpacingItemDecoration(DensityUtils.dpToPx(SyretorApplication.getAppContext(), 26)))

        searchEt.setOnEditorActionListener(this)
        searchEt.addTextChangedListener(searchWatcher)

        // An empty shared cache means no earlier scan result is held, so a scan starts with the
        // spinner on. Otherwise the cached entries are shown at once and no scan runs.
        if (AppUrls.fileList.isEmpty()) {
            swipe.isRefreshing = true
            FileScanManager.manager.startScan(1, Environment.getExternalStorageDirectory(), false, this)
        } else {
            audioList.addAll(AppUrls.fileList)
            adapter = LocalAudioAdapter(this, audioList)
            mRecyclerView.adapter = adapter
        }

    }

    private val searchWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            LogWriter.writeMessage(logTag)
            // Hides the no-result view on every edit. onTextChanged or afterTextChanged shows it
            // again if nothing matches.
            hideSearchEmpty()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            LogWriter.writeMessage(logTag)
            // Results are rebuilt from scratch on each keystroke.
            searchResultList.clear()

            // Input is trimmed and lowercased before matching, so "  Ab " becomes "ab".
            val input = s.trim().toString().lowercase(Locale.getDefault())

            for (i in audioList.indices) {
                // The contains check skips an entry already added. Since the list was just
                // cleared, this only matters when audioList holds equal entries.
                if (!searchResultList.contains(audioList.get(i))) {
                    // Search matches against title, and every entry must have a non-null title
                    // because `!!` throws otherwise.
                    val title = audioList.get(i).title!!

                    // Chinese input is matched as a plain substring. Other input is matched
                    // against the pinyin of a Chinese title or the lowercased title, so Latin
                    // letters can find Chinese names.
                    if (PinyinHelper.getInstance().isChinese(input)) {
                        //输入是中文
                        if (title.contains(input)) {
                            searchResultList.add(audioList.get(i))
                            // The Chinese branch never changes the no-result view itself. If no
                            // title matches, afterTextChanged shows it.
                            adapter?.setItems(searchResultList)
                        }
                    } else {
                        //输入是英文或者其他
                        val name = if (PinyinHelper.getInstance().isChinese(title)) {
                            PinyinHelper.getInstance().toPinyin(title)
                        } else {
                            title.lowercase(Locale.getDefault())
                        }

                        // Uses a substring test of input within name. For example, "Hello World"
                        // lowercases to "hello world", and the input "wor" matches it.
                        if (KmpMatch.instance.containsPattern(name, input)) {
                            searchResultList.add(audioList.get(i))
                        }

                        // This check runs after each entry, so the adapter and the no-result view
                        // are updated repeatedly within one pass.
                        if (searchResultList.isNotEmpty()) {
                            adapter?.setItems(searchResultList)
                            hideSearchEmpty()
                        } else {
                            showSearchEmpty()
                        }
                    }
                }
            }

        }

        override fun afterTextChanged(s: Editable?) {
            LogWriter.writeMessage(logTag)
            // Empty text shows the full list again.
            if (TextUtils.isEmpty(s)) {
                adapter?.setItems(audioList)
                hideSearchEmpty()
            } else {
                // Non-empty results were already pushed to the adapter in onTextChanged, so only
                // the empty case is handled here.
                if (searchResultList.isEmpty()) {
                    adapter?.setItems(searchResultList)
                    showSearchEmpty()
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.b9 -> {
                //排序按钮点击事件
                if (popupWindow == null || popupWindow!!.isShowing) {
                    val popupLayout = LayoutInflater.from(this).inflate(R.layout.af, null, false)
                    val popupRecyclerView = popupLayout.findViewById<RecyclerView>(R.id.bf)
                    popupRecyclerView.layoutManager = LinearLayoutManager(this)
                    val sortAdapter = SortPopupAdapter(this)
                    popupRecyclerView.adapter = sortAdapter

                    // Full screen width and 108 dp high. Passing true makes the popup focusable,
                    // so it takes touches and key events while shown.
                    popupWindow = PopupWindow(popupLayout, DensityUtils.getScreenSize(this).x, DensityUtils.dpToPx(this, 108f).toInt(), true)

                    popupWindow?.isOutsideTouchable = true
                    popupWindow?.isOutsideTouchable = true
                    popupWindow?.isTouchable = true

                    // The popup gets a non-null background drawable. On older Android versions,
                    // outside touches dismiss a PopupWindow only when it has one.
                    popupWindow?.setBackgroundDrawable(BitmapDrawable(null, null as Bitmap?))

                    popupWindow?.showAsDropDown(line)
                    // Runs on every dismissal, including the one in onSortSelected, so the dimming
                    // from setWindowAlpha is always undone.
                    popupWindow?.setOnDismissListener {
                        restoreWindowAlpha()
                    }

                    // Dims the activity window to 40% while the popup is up.
                    setWindowAlpha(0.4f)
                } else {
                    popupWindow?.showAsDropDown(line)
                    setWindowAlpha(0.4f)
                }

            }
        }
    }

    /**
     * Set only by a pull-down refresh. onScanResult reads it to show the finish toast once, then
     * clears it.
     */
    private var refreshTriggered = false

    //下拉刷新
    override fun onRefresh() {
        refreshTriggered = true
        // Uses the same scan call as onCreate. The result arrives through onScanResult.
        FileScanManager.manager.startScan(1, Environment.getExternalStorageDirectory(), false, this)
    }

    //监听输入框回车
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Enter or send adds title substring matches to the current results without clearing them
        // first. This match is case-sensitive and does not use pinyin.
        if (actionId == EditorInfo.IME_ACTION_SEND || (event?.keyCode == KeyEvent.KEYCODE_ENTER)) {
            for (i in audioList.indices) {
                if (!searchResultList.contains(audioList.get(i))) {
                    if (audioList.get(i).title!!.contains(this.searchEt.text.toString().trim())) {
                        searchResultList.add(audioList.get(i))
                        adapter?.setItems(searchResultList)
                    }
                }
            }
            // Returning true consumes the action so the editor does no further handling.
            return true
        }
        return false
    }

    //展示搜索无结果界面
    fun showSearchEmpty() {
        // Checked first so the visibility is set only when it actually changes. hideSearchEmpty
        // follows the same pattern.
        if (searchEmptyLayout.visibility == View.GONE) {
            searchEmptyLayout.visibility = View.VISIBLE
        }
    }

    //隐藏搜索无结果界面
    fun hideSearchEmpty() {
        if (searchEmptyLayout.visibility == View.VISIBLE) {
            searchEmptyLayout.visibility = View.GONE
        }
    }

    //从大到小排序
    private object SizeDescendingComparator : Comparator<AudioEntity> {
        /**
         * Longer durationMs sorts first. Equal ones return 0, so sortWith keeps their existing order.
         */
        override fun compare(o1: AudioEntity, o2: AudioEntity): Int {
            // Example: for durations of 3000 and 5000 this returns 1, so the 5000 entry sorts
            // first.
            return if (o1.durationMs < o2.durationMs) {
                1
            } else if (o1.durationMs > o2.durationMs) {
                -1
            } else {
                0
            }
        }
    }

    //从大到小排序
    private object AlbumIdDescendingComparator : Comparator<AudioEntity> {
        /**
         * Larger fileSize sorts first. Equal sizes keep their existing order.
         */
        override fun compare(o1: AudioEntity, o2: AudioEntity): Int {
            // Example: for sizes of 2048 and 1024 this returns -1, so the 2048 entry stays ahead.
            return if (o1.fileSize < o2.fileSize) {
                1
            } else if (o1.fileSize > o2.fileSize) {
                -1
            } else {
                0
            }
        }
    }

    /**
     * Position 0 sorts by durationMs and position 1 by fileSize. Any other position only closes the
     * popup. The sort is done in place on audioList.
     */
    override fun onSortSelected(position: Int) {
        popupWindow?.dismiss()
        when (position) {
            0 -> {
                // sortWith is stable, so entries that compare equal keep the order they had.
                audioList.sortWith(SizeDescendingComparator)
                // The adapter is switched back to the full list even while search text is present.
                // searchResultList itself is not re-sorted.
                adapter?.setItems(audioList)
            }
            1 -> {
                audioList.sortWith(AlbumIdDescendingComparator)
                adapter?.setItems(audioList)
            }
        }
    }

    //设置背景Alpha的方法
    private fun setWindowAlpha(alpha: Float) {
        // The alpha is written into the window's layout params, which are then set again with
        // setAttributes so the change is applied.
        window.setAttributes(window.attributes.also {
            it.alpha = alpha
        })
    }

    //主要是popwindow退出之后，恢复原来的alpha值
    private fun restoreWindowAlpha() {
        setWindowAlpha(1f)
    }

    override fun onScanStart() {
        scanFinished = true
    }

    override fun onScanProgress() {
        scanFinished = true
    }

    /**
     * The list is rebuilt when no adapter is set yet or the number of entries differs from
     * fs.size. A refresh that finds the same count keeps the current list and order, and only
     * stops the spinner and shows the toast.
     */
    override fun onScanResult(itemsList: ArrayList<ArrayMap<String, Any>>, fs: ArrayList<FileEntity>) {
        // Example: if 12 entries are held and the scan reports 12 files, the else branch runs and
        // the list is left as it is. Only fs.size is compared, not the entries inside itemsList.
        if (adapter == null || audioList.size != fs.size) {
            audioList.clear()
            // The shared cache is cleared and refilled here, so a later onCreate shows these
            // entries without scanning.
            AppUrls.fileList.clear()
            for (itemMap in itemsList) {
                // Each map's "media_type" value is cast to a list of AudioEntity. A missing key
                // makes the cast throw.
                val item = itemMap["media_type"] as ArrayList<AudioEntity>
                audioList.addAll(item)
            }
            AppUrls.fileList.addAll(audioList)
            LogWriter.writeMessage(logTag)

            // View changes are posted with runOnUiThread. If the callback is already on the UI
            // thread, they run immediately.
            runOnUiThread {
                swipe.isRefreshing = false
                // The old adapter's player is freed, so a track it started stops.
                adapter?.release()
                // A fresh adapter is built around audioList rather than updating the old one,
                // which was released just above.
                adapter = LocalAudioAdapter(this, audioList)
                if (refreshTriggered) {
                    refreshTriggered = false
                    DensityUtils.showToast(this, R.string.file_refresh_finish)
                }
                mRecyclerView.adapter = adapter
                // The no-music view is made visible only when the rebuilt list is empty.
                if (audioList.isEmpty()) {
                    if (noMusicLL.visibility == View.GONE) {
                        noMusicLL.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // The entry count is unchanged, so only the spinner is stopped and the finish toast is
            // shown.
            runOnUiThread {
                swipe.isRefreshing = false
                DensityUtils.showToast(this, R.string.file_refresh_finish)
            }
        }
    }


    override fun onScanComplete() {

    }

    override fun onScanCancel() {
        // A cancelled scan is logged as an error. The spinner state is not changed here.
        LogWriter.errorWithTag(logTag, "file scan fail!")
    }

    override fun onDestroy() {
        super.onDestroy()
        // A scan still running is cancelled when the activity is destroyed.
        if (FileScanManager.manager.scanning) {
            FileScanManager.manager.cancel()
        }
        // Releases the adapter's player, and dismisses the popup so it does not outlive the
        // activity.
        adapter?.release()
        popupWindow?.dismiss()
    }

}
