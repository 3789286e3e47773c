/*
 * Starts background warm-ups of fetchers: each warmUp call creates the fetcher on its own new
 * named thread, and when shouldFetch is true it passes the retried fetch result to onResult on
 * that thread, not the caller's.
 */
package com.syretor.android.framework.cache

import com.syretor.android.framework.thread.NamedThread
import com.syretor.android.framework.util.Absent
import com.syretor.android.framework.util.Present

object CacheWarmer {

    private val cache = HashMap<String, CachedFetcher>()

    fun <T> warmUp(clazz: Class<out T>) where T : CachedFetcher {
        val thread = NamedThread(Runnable {
            Thread.currentThread()
            // newInstance needs an accessible no-argument constructor on the given class.
            val fetcher = clazz.newInstance()
            if (fetcher.shouldFetch()) {
                fetcher.onResult(fetcher.fetchWithRetry())
                Present(Unit)
            } else {
                Absent
            }
        })
        thread.start()
    }

    fun clear() {
        cache.clear()
    }

}
