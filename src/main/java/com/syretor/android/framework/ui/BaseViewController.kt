/*
 * Base controller that holds a view callback, a main-thread handler, an optional dialog factory
 * and a broadcast receiver function. Background threads call runOnMainThreadAndWait, which posts a
 * block to the main thread and waits on a one-permit semaphore until the block has run. release()
 * clears the handler, the dialog factory and the callback, then wakes every waiting thread. After
 * that, runOnMainThreadAndWait returns null at once. The permission callbacks are empty defaults.
 * The companion checks permissions against the application context, so it needs no activity.
 */
package com.syretor.android.framework.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v7.app.AlertDialog
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.ui.permission.PermissionRequest
import com.syretor.android.framework.ui.permission.DialogFactory
import com.syretor.android.framework.ui.permission.PermissionHelper
import pub.devrel.easypermissions.EasyPermissions
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.Semaphore

abstract class BaseViewController<ViewCallback : UiCallback>(viewCallback: ViewCallback) : PermissionHelper.PermissionCallbacks {

    private var viewCallback: ViewCallback? = viewCallback
    /**
     * Posted blocks run through Handler itself. Only plain messages reach the weakly held
     * callback, and this one ignores them.
     */
    private var handler: CallbackHandler? = CallbackHandler {  }

    /**
     * One stored reference, so registerMessageReceiver and unregisterMessageReceiver hand the
     * broadcaster the same instance.
     */
    private val receiveCallback: (Context, Intent) -> Unit = ::onReceive

    /**
     * Semaphores of the threads blocked in runOnMainThreadAndWait, so release() can wake those
     * whose posted block it drops.
     */
    private val waiting = Collections.synchronizedSet(HashSet<Semaphore>())

    /**
     * Default does nothing. Subclasses override it to handle actions added with
     * registerMessageReceiver.
     */
    protected open fun onReceive(context: Context, intent: Intent) {

    }

    /**
     * Set either by setDialogFactory or by registerDialogFactory. release() unregisters whichever
     * one is held.
     */
    private var dialogFactory: DialogFactory? = null

    /**
     * This only stores the factory; it does not register it with PermissionRequest. Once it is
     * set, registerDialogFactory skips its own registration.
     */
    protected fun setDialogFactory(factory: DialogFactory) {
        dialogFactory = factory
    }

    // Runs the function on the main thread and blocks the calling thread until it has finished.
    fun <E> runOnMainThreadAndWait(function: ViewCallback.(ViewCallback)->E): E? {
        // Null once release() has run, so callers get null without anything being posted.
        val callback = viewCallback ?: return null
        // On the main thread the block runs directly, because waiting for a post to this same
        // thread would block forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return function(callback, callback)
        }
        // The single permit is taken here, so the second acquire below blocks until the posted
        // block or release() gives it back.
        val semaphore = Semaphore(1)
        try {
            semaphore.acquire()
        } catch (ignored: Exception) {}
        var result: E? = null
        // Added before posting so that a release() that drops the post can still wake this thread.
        waiting.add(semaphore)
        // Without a handler (released meanwhile) nothing is posted, and the thread goes on at once.
        (handler?.apply { post {
            try {
                // Written on the main thread and read after the semaphore hands back its permit,
                // so the waiting thread sees the value.
                result = function(callback, callback)
            } finally {
                // In finally so that a block that throws still wakes the caller. The exception
                // itself stays on the main thread, and the caller gets null.
                semaphore.release()
            }
        } }) ?: semaphore.release()
        try {
            // Waits until the block finishes, or until release() wakes the thread with result
            // still null.
            semaphore.acquire()
        } catch (ignored: Exception) {}
        finally {
            // Gives the permit back and leaves the set, so a later release() does not touch this
            // semaphore.
            semaphore.release()
            waiting.remove(semaphore)
        }
        return result
    }

    /**
     * Unregisters the custom dialog factory, drops every pending post and breaks the weak callback
     * link. Threads waiting for a dropped post go on with null.
     */
    open fun release() {
        dialogFactory?.apply {
            PermissionRequest.unregisterDialogFactory(this)
        }
        dialogFactory = null
        handler?.apply {
            removeCallbacksAndMessages(null)
            callbackRef = null
        }
        // Iterating a synchronized set needs its lock held. Each woken thread returns null,
        // because its post was removed just above.
        synchronized(waiting) { waiting.forEach { it.release() } }
        handler = null
        viewCallback = null
    }

    /**
     * Creates and registers a default factory only when none is held. Its createDialog always
     * returns null, so it supplies no builder.
     */
    protected fun registerDialogFactory() {
        if(dialogFactory == null) {
            dialogFactory = object : DialogFactory {
                override fun createDialog(
                    primaryListener: DialogFactory.NegativeListener,
                    secondaryListener: DialogFactory.NegativeListener?
                ): AlertDialog.Builder? {
                    object : PermissionResultListener {
                        override fun onNegative() {
                            primaryListener.onNegative()
                        }
                    }
                    if(secondaryListener != null) {
                        object : PermissionResultListener {
                            override fun onNegative() {
                                secondaryListener.onNegative()
                            }
                        }
                    }
                    return null
                }
            }
            // Registered under this same instance, which release() later passes to
            // unregisterDialogFactory.
            PermissionRequest.registerDialogFactory(dialogFactory!!)
        }
    }

    protected fun registerMessageReceiver(msgAction: String) {
        // Passes the stored receiveCallback, so unregisterMessageReceiver can remove exactly this
        // listener.
        AppEventBroadcaster.addListener(msgAction, receiveCallback)
    }

    protected fun unregisterMessageReceiver(msgAction: String): Boolean? {
        return AppEventBroadcaster.removeListener(msgAction, receiveCallback)
    }

    // Holds the callback weakly so that the handler does not keep the controller alive.
    internal class CallbackHandler(callback: (Message)->Unit) :
            Handler(Looper.getMainLooper()) {

        /**
         * Nullable and mutable so that release() can cut the link to the callback.
         */
        var callbackRef: WeakReference<(Message)->Unit>? = WeakReference(callback)

        override fun handleMessage(msg: Message) {
            if (msg != null) {
                callbackRef?.apply {
                    get()?.apply {
                        this(msg)
                    }
                }
            }
        }

    }

    /**
     * Empty by default. Subclasses override it to act on granted permissions for a request code.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * Final and empty, so subclasses cannot react to a rationale request here.
     */
    final override fun onRationaleNeeded(
        perms: MutableList<String>,
        builder: PermissionRequest.RationaleDialogBuilder
    ) {
    }

    /**
     * Empty by default. Subclasses override it to act on denied permissions.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    interface PermissionResultListener : DialogFactory.NegativeListener

    companion object {
        /**
         * Uses the application context, so it can be called with no activity or controller at
         * hand.
         */
        @JvmStatic
        fun hasPermissions(vararg permissions: String): Boolean {
            return EasyPermissions.hasPermissions(
                SyretorApplication.appContext,
                *permissions
            );
        }
    }
}
