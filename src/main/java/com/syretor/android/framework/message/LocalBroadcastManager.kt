package com.syretor.android.framework.message

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

/**
 * Helper to register for and send broadcasts of Intents to local objects
 * within your process.  Matching receivers are invoked on the main thread.
 *
 *
 *  * The data you are broadcasting doesn't leave your app.
 *  * Other applications can't send these broadcasts to your app.
 */
class LocalBroadcastManager(
    private val context: Context
) {

    /**
     * There is one entry per registration, and it is added under each action of its filter. queued
     * marks it as already picked during one sendBroadcast and is reset before that call returns.
     */
    private class Receiver(val filter: IntentFilter, val receiver: (Context, Intent) -> Unit) {
        var queued = false

        override fun toString(): String {
            val builder = StringBuilder(128)
            builder.append("Receiver{")
            builder.append(receiver)
            builder.append(" filter=")
            builder.append(filter)
            builder.append("}")
            return builder.toString()
        }
    }

    /**
     * Receivers are captured at send time, so one unregistered after the send still gets this
     * intent. The intent is held by reference, so changes made to it before delivery are seen.
     */
    private class BroadcastRecord internal constructor(val intent: Intent, val receivers: ArrayList<Receiver>)

    //  All registered filters grouped by receiver.
    private val filtersByReceiver = HashMap<(Context, Intent) -> Unit, ArrayList<IntentFilter>>()

    //  All registered receivers grouped by Intent action.
    private val receiversByAction = HashMap<String, ArrayList<Receiver>>()

    //  Messages that have been scheduled for delivery on the main thread.
    private val pendingBroadcasts = ArrayList<BroadcastRecord>()

    /**
     * Bound to the main looper, so delivery always runs on the main thread whichever thread sent.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_EXEC_PENDING_BROADCASTS -> deliverPending(this@LocalBroadcastManager)
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Register a receive for any local broadcasts that match the given IntentFilter.
     *
     * @param receiver The ((Context, Intent) -> Unit) to handle the broadcast.
     * @param filter   Selects the Intent broadcasts to be received.
     *
     * @see #unregisterReceiver
     */
    fun registerReceiver(receiver: (Context, Intent) -> Unit, filter: IntentFilter) {
        // This lock guards all three collections, including pendingBroadcasts.
        synchronized(filtersByReceiver) {
            // Registering the same receiver twice creates two entries, so an intent matching both
            // filters is delivered twice.
            val entry = Receiver(filter, receiver)
            var filters = filtersByReceiver[receiver]
            if (filters == null) {
                filters = ArrayList(1)
                filtersByReceiver[receiver] = filters
            }
            filters.add(filter)
            var i = 0
            val count = filter.countActions()
            while (i < count) {
                val action = filter.getAction(i)
                var entries = receiversByAction[action]
                if (entries == null) {
                    entries = ArrayList(1)
                    receiversByAction[action] = entries
                }
                entries.add(entry)
                i++
            }
        }
    }

    /**
     * Unregister a previously registered ((Context, Intent) -> Unit).  All
     * filters that have been registered for this receiver will be removed.
     *
     * @param receiver The ((Context, Intent) -> Unit) to unregister.
     *
     * @see #registerReceiver
     */
    fun unregisterReceiver(receiver: (Context, Intent) -> Unit) {
        synchronized(filtersByReceiver) {
            // An unknown receiver returns without any change.
            val filters = filtersByReceiver.remove(receiver) ?: return
            for (filter in filters) {
                var k = 0
                val n = filter.countActions()
                while (k < n) {
                    val action = filter.getAction(k)
                    val receivers = receiversByAction[action]
                    receivers?.let {
                        // Walks backwards so removeAt does not shift items not yet visited. Every
                        // entry of this receiver under the action is removed, whichever filter
                        // added it.
                        var i = it.size - 1
                        while (i >= 0) {
                            val rec = it[i]
                            if (rec.receiver == receiver) {
                                it.removeAt(i)
                            }
                            i--
                        }
                        // Empty lists are dropped so sendBroadcast can return false at the lookup.
                        // A later filter repeating the action finds no list and is skipped.
                        if (it.size <= 0) {
                            receiversByAction.remove(action)
                        }
                    }
                    k++
                }
            }
        }
    }

    /**
     * Broadcast the given intent to all interested receivers.  The receivers
     * are run later on the main thread.
     *
     * @param intent The Intent to broadcast; all receivers matching this
     * Intent will receive the broadcast.
     * @return true if at least one receiver matched.
     *
     * @see #registerReceiver
     */
    fun sendBroadcast(intent: Intent): Boolean {
        synchronized(filtersByReceiver) {
            val action = intent.action
            // IntentFilter.match needs the MIME type for filters that declare data types.
            val type = intent.resolveTypeIfNeeded(context.contentResolver)
            val data = intent.data
            val scheme = intent.scheme
            val categories = intent.categories
            // FLAG_DEBUG_LOG_RESOLUTION on the intent turns on the verbose matching log below.
            val debug = intent.flags and Intent.FLAG_DEBUG_LOG_RESOLUTION != 0
            if (debug) {
                Log.v(TAG,
                    "Resolving type " + type + " scheme " + scheme + " of intent " + intent)
            }
            // A null action is looked up as "".
            val entries = receiversByAction[intent.action ?: ""] ?: return false
            if (debug) {
                Log.v(TAG, "Action list: " + entries.toString())
            }
            var matchedReceivers: ArrayList<Receiver>? = null
            var i = 0
            while (i < entries.size) {
                val receiver = entries[i]
                if (debug) {
                    Log.v(TAG, "Matching against filter " + receiver.filter)
                }

                // For example, a filter listing the same action twice puts one entry into the list
                // twice. This check delivers it only once.
                if (receiver.queued) {
                    if (debug) {
                        Log.v(TAG, "Filter's target already added")
                    }
                    i++
                    continue
                }

                val match = receiver.filter.match(action, type, scheme, data,
                    categories, TAG)
                // match returns a non-negative code on success and a negative NO_MATCH_* value on
                // failure.
                if (match >= 0) {
                    if (debug) {
                        Log.v(TAG, "Filter matched!  match=0x" +
                                Integer.toHexString(match))
                    }
                    if (matchedReceivers == null) {
                        matchedReceivers = ArrayList()
                    }
                    matchedReceivers.add(receiver)
                    receiver.queued = true
                } else {
                    if (debug) {
                        val reason: String
                        when (match) {
                            IntentFilter.NO_MATCH_ACTION -> reason = "action"
                            IntentFilter.NO_MATCH_CATEGORY -> reason = "category"
                            IntentFilter.NO_MATCH_DATA -> reason = "data"
                            IntentFilter.NO_MATCH_TYPE -> reason = "type"
                            else -> reason = "unknown reason"
                        }
                        Log.v(TAG, "Filter did not match: " + reason)
                    }
                }
                i++
            }
            matchedReceivers?.let {
                // Flags are cleared before returning so the next sendBroadcast can pick these
                // entries again.
                i=0
                while (i<it.size){
                    it[i].queued = false
                    i++
                }
                pendingBroadcasts.add(BroadcastRecord(intent, it))
                // One pending message is enough, because deliverPending drains every record queued
                // before it runs.
                if (!handler.hasMessages(MSG_EXEC_PENDING_BROADCASTS)) {
                    handler.sendEmptyMessage(MSG_EXEC_PENDING_BROADCASTS)
                }
                return true
            }
        }
        return false
    }

    companion object {

        private const val TAG = "LocalBroadcastManager"
        private const val MSG_EXEC_PENDING_BROADCASTS = 1

        private fun deliverPending(manager: LocalBroadcastManager) {
            // Broadcasts sent by a receiver during delivery are picked up on the next pass, after
            // the current batch. The loop ends only when the queue is empty.
            while (true) {
                // Records are copied and cleared under the lock, then receivers run outside it, so
                // other threads can send or register without waiting on receiver code.
                var pending = synchronized(manager.filtersByReceiver) {
                    if (manager.pendingBroadcasts.size <= 0) {
                        return@synchronized null
                    }
                    val pending = Array(manager.pendingBroadcasts.size) { manager.pendingBroadcasts[it] }
                    manager.pendingBroadcasts.clear()
                    return@synchronized pending
                }
                pending?.let {
                    for (i in pending.indices) {
                        val record = pending[i]
                        for (j in record.receivers.indices) {
                            record.receivers[j].receiver(manager.context, record.intent)
                        }
                    }
                } ?: return
            }
        }
    }
}
