/*
 * Base activity holding one (Context, Intent) callback that drops the context and passes the
 * intent to onReceive, which subclasses override and which does nothing by default.
 */
package com.jalnerel.onecut.filebrowser.base

import android.content.Context
import android.content.Intent
import com.syretor.android.framework.ui.activity.SyretorAppCompatActivity

open class BaseActivity : SyretorAppCompatActivity() {

    // Forwards received broadcasts to onReceive
    protected val receiverCallback: (Context, Intent) -> Unit = { context: Context, intent: Intent -> onReceive(intent) }

    protected open fun onReceive(intent: Intent) {

    }
}
