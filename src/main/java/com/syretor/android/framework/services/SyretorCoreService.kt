/*
 * Core background service that ties the child entries in a shared map to its own lifetime. On
 * create and on start it attaches itself to the entries. On destroy it marks them stopped,
 * detaches them and empties the map. It stops itself when AppEventBroadcaster delivers the exit
 * event, and it listens for that event only between onCreate and onDestroy.
 */
package com.syretor.android.framework.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.IBinder
import com.syretor.android.framework.message.AppEventBroadcaster

/**
 * Describe:     框架核心服务。
 */
class SyretorCoreService: Service() {

    companion object {
        /**
         * The map lives in the companion, so it outlives any one instance. onDestroy clears it, so
         * entries must be added again before the next instance can attach to them.
         */
        private val childServices = HashMap<String, ChildServiceEntry>()

        // Visits the child services from the highest priority to the lowest.
        private fun forEachChild(doing: (ChildServiceEntry) -> Unit) {
            // Sorting makes a new list, so the order does not depend on HashMap iteration. For
            // example, priorities 1, 5 and 3 are visited as 5, 3, 1.
            childServices.values.sortedByDescending { it.priority }.forEach(doing)
        }
    }

    private fun onReceive(context: Context, intent: Intent) {
        if ("com.syretor.android.framework.message.event.ACTION_EXIT" == intent.action) {
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        forEachChild {
            it.service = this
            it.stopped = false
        }
        /* Stop service */
        AppEventBroadcaster.addListener("com.syretor.android.framework.message.event.ACTION_EXIT", ::onReceive)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        forEachChild {
            // Only detached entries are filled in, so a repeated start does not reset stopped on
            // entries that are already attached.
            if (it.service == null) {
                it.service = this
                it.stopped = false
            }
        }
        // Asks the system to recreate the service if it is killed.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        /* Stop service */
        AppEventBroadcaster.removeListener("com.syretor.android.framework.message.event.ACTION_EXIT", ::onReceive)
        forEachChild {
            it.stopped = true
            it.service = null
        }
        // Emptied only after the loop has marked every entry stopped and detached.
        childServices.clear()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        forEachChild {
        }
    }

    override fun onLowMemory() {
        forEachChild {
        }

    }

    override fun onTrimMemory(level: Int) {
        forEachChild {
        }
    }


}
