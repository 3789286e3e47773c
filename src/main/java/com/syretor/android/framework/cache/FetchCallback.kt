/*
 * Receives a finished FetchResult; CacheWarmer calls it on a background thread.
 */
package com.syretor.android.framework.cache

interface FetchCallback {

    fun onResult(result: FetchResult)
}
