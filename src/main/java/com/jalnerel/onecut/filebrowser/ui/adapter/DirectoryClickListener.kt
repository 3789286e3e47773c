/*
 * Click handler for a directory row that passes the position captured at bind time to the
 * adapter's listener, and does nothing when that listener is null.
 */
package com.jalnerel.onecut.filebrowser.ui.adapter

import android.view.View
import com.jalnerel.onecut.filebrowser.ui.directory.DirectoryInfo

class DirectoryClickListener(
        private val adapter: DirectoryAdapter,
        private val info: DirectoryInfo,
        private val position: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.listener?.onItemClick(position);
    }

}
