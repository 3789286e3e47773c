/*
 * Runs a process-wide app event bus: callers attach lambdas to action strings with addListener and
 * fire events with sendAction or sendActionWithExtras, which build an Intent and pass it to the
 * LocalBroadcastManager held in localBroadcastManager. Once onReceive is registered with that
 * manager for actionFilter, the manager calls it on the main thread, and it runs every lambda
 * stored under the intent's action. addActions must therefore fill actionFilter before that
 * registration, or events for the missing actions never arrive. After registerScreenReceiver,
 * system screen and home-key broadcasts are turned into app events on the same path, and reset
 * undoes listeners and both registrations.
 */
package com.syretor.android.framework.message

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import com.syretor.android.framework.SyretorApplication
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * App event broadcast listener and sender, built on [LocalBroadcastManager].
 */
object AppEventBroadcaster {

    /**
     * Stays null until assigned; while null, sends return null and nothing is delivered.
     */
    @SuppressLint("StaticFieldLeak")
    @JvmField
    var localBroadcastManager: LocalBroadcastManager? = null

    //  internal action map
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Context, Intent) -> Unit>>()

    //  app event actions, filled by addActions
    @JvmField
    val actionFilter = IntentFilter()

    /**
     * Turns system broadcasts into app actions through sendAction, so they reach listeners only if
     * those actions are in the filter the local manager uses.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // 屏幕锁屏
                Intent.ACTION_SCREEN_OFF -> sendAction("com.syretor.android.framework.message.event.ACTION_SCREEN_OFF")
                // 屏幕唤醒
                Intent.ACTION_SCREEN_ON -> sendAction("com.syretor.android.framework.message.event.ACTION_SCREEN_ON")
                // home key pressed
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    val reason = intent.getStringExtra("reason")
                    // Only the exact "homekey" reason raises the home-key event; a missing extra
                    // or any other reason sends nothing.
                    if (reason == "homekey") {
                        sendAction("com.syretor.android.framework.message.event.ACTION__HOME_KEY_CLICK")
                    }
                }
            }
        }
    }

    /**
     * Clears all listeners and unregisters the internal receivers.
     */
    fun reset() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so the catch lets reset run before any registration.
        try {
            clearListeners()
            // The manager keys receivers by the function value, so this removes only a
            // registration made with a reference equal to this one.
            localBroadcastManager?.unregisterReceiver(this::onReceive)
            unregisterScreenReceiver()
        } catch (ignore: Exception) {

        }
    }

    /**
     * Adds the built-in app event actions and every non-empty action of [actions]
     * to [actionFilter].
     */
    fun addActions(actions: Set<String>?) {
        actionFilter.addAction("com.syretor.android.framework.message.event.ACTION_EXIT")
        actionFilter.addAction("com.syretor.android.framework.message.event.ACTION_ACTIVITY_EXIT")
        actionFilter.addAction("com.syretor.android.framework.message.event.ACTION_SCREEN_OFF")
        actionFilter.addAction("com.syretor.android.framework.message.event.ACTION_SCREEN_ON")
        actionFilter.addAction("com.syretor.android.framework.message.event.ACTION_APP_REMOVE")
        actionFilter.addAction("com.syretor.android.framework.message.event.ACTION_APP_INSTALL")
        actionFilter.addAction("com.syretor.android.framework.message.event.ACTION_APP_REPLACED")
        actionFilter.addAction("com.syretor.android.framework.message.event.ACTION_LANGUAGE_CHANGED")
        // home key press
        actionFilter.addAction("com.syretor.android.framework.message.event.ACTION__HOME_KEY_CLICK")
        actionFilter.addAction("com.syretor.android.framework.message.event.ACTION__SYSTEM_STATE_CHANGED")
        // A null set adds just the built-in actions above, and empty strings are skipped.
        actions?.filter { it.isNotEmpty() }?.forEach {
            actionFilter.addAction(it)
        }
    }

    private fun unregisterScreenReceiver() {
        try {
            SyretorApplication.appContext.unregisterReceiver(screenReceiver)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Register a listener for an action.
     */
    fun addListener(action: String, listener: (Context, Intent) -> Unit) {
        // Double-checked creation: the lock stops two threads from each creating a list for a new
        // action, where one list would replace the other and lose a listener.
        var actions = listeners[action]
        if (null == actions) {
            synchronized(listeners) {
                actions = listeners[action]
                if (null == actions) {
                    actions = CopyOnWriteArrayList()
                    listeners[action] = actions
                }
            }
        }

        // Nothing checks for duplicates, so a listener added twice runs twice per event.
        actions?.add(listener)
    }

    /**
     * Remove listener.
     */
    fun removeListener(action: String, listener: (Context, Intent) -> Unit): Boolean? {
        // Returns null when the action has no list and false when this lambda instance is not in
        // it; an emptied list stays in the map.
        return listeners[action]?.remove(listener)
    }

    /**
     * Remove all listeners.
     */
    private fun clearListeners() {
        listeners.clear()
    }

    /**
     * Send app event without params.
     */
    fun sendAction(action: String) {
        sendBroadcast(Intent(action))
    }

    /**
     * Send app event with params: Map<String, Any?>
     */
    fun sendActionWithExtras(action: String, values: Map<String, Any?>) {
        sendBroadcast(Intent(action).apply {
            // An unsupported value type throws in putExtra, so no broadcast is sent.
            values.forEach { (t, u) -> putExtra(this, t, u) }
        })
    }

    /**
     * Add a data extra to an intent.
     */
    fun putExtra(intent: Intent, key: String, value: Any?) {
        // Branch order picks the overload: String is tested before CharSequence, and an object
        // that is both Serializable and Parcelable is stored as Serializable.
        when (value) {
            // The cast selects one putExtra overload, so the key is present with a null value.
            null -> intent.putExtra(key, null as Serializable?)
            is Boolean -> intent.putExtra(key, value)
            is BooleanArray -> intent.putExtra(key, value)
            is Byte -> intent.putExtra(key, value)
            is ByteArray -> intent.putExtra(key, value)
            is Short -> intent.putExtra(key, value)
            is ShortArray -> intent.putExtra(key, value)
            is Char -> intent.putExtra(key, value)
            is CharArray -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is IntArray -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is LongArray -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is FloatArray -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is DoubleArray -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is Bundle -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Array<*> -> {
                when {
                    value.isArrayOf<CharSequence>() -> intent.putExtra(key, value as java.io.Serializable)
                    value.isArrayOf<String>() -> intent.putExtra(key, value as java.io.Serializable)
                    value.isArrayOf<Parcelable>() -> intent.putExtra(key, value as java.io.Serializable)
                    else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
                }
            }
            else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
        }
    }

    /**
     * Send an app local broadcast to the manager for it
     * to dispatch to any interested listeners.
     */
    fun sendBroadcast(intent: Intent): Boolean? {
        // Returns true when at least one registered filter matched; the listeners then run later
        // on the main thread, not inside this call.
        return localBroadcastManager?.sendBroadcast(intent)
    }

    /**
     * The manager calls this for each matching broadcast; it runs the listeners for the intent's
     * action in the order they were added.
     */
    fun onReceive(context: Context, intent: Intent) {
        // An intent with no action is looked up under the empty string.
        val actions = listeners[intent.action ?: ""]
        // The copy-on-write list is iterated as a snapshot, so a listener may add or remove
        // listeners during dispatch, with the change applying to the next event.
        actions?.forEach {
            it(context, intent)
        }
    }

    /**
     * Uses the application context, so the receiver lasts until reset or unregisterScreenReceiver
     * removes it.
     */
    fun registerScreenReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) // home key
        SyretorApplication.appContext.registerReceiver(screenReceiver, intentFilter)
    }

}
