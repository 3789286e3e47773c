/*
 * Base fragment that registers one callback for an action with AppEventBroadcaster through
 * subscribe and removes it through unsubscribe, passing each event to the overridable onReceive
 * hook, which is empty by default. Tearing down the view also calls clearCache.
 */
package com.jalnerel.onecut.filebrowser.base

import android.content.Context
import android.content.Intent
import com.syretor.android.framework.message.AppEventBroadcaster
import java.util.HashMap

open class BaseFragment : com.syretor.android.framework.ui.fragment.base.BaseFragment() {

    /**
     * Kept in one field so subscribe and unsubscribe hand the broadcaster the same callback
     * object.
     */
    private val receiverCallback: (Context, Intent) -> Unit = { context: Context, intent: Intent -> this.onReceive(context, intent) }
    protected fun subscribe(action: String) {
        AppEventBroadcaster.addListener(action, this.receiverCallback)
    }

    private var cache: HashMap<Any, Any>? = null

    protected fun unsubscribe(action: String): Boolean? {
        return AppEventBroadcaster.removeListener(action, this.receiverCallback)
    }

    protected open fun onReceive(context: Context, intent: Intent) {

    }

    open fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

}
