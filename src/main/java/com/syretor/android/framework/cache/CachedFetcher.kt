package com.syretor.android.framework.cache

import android.content.Context
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.network.DownloadResult
import com.syretor.android.framework.network.NetworkClient
import com.syretor.android.framework.util.Utils
import com.syretor.android.framework.util2.IoUtils
import com.syretor.android.framework.util2.Md5Hasher
import com.syretor.android.framework.util2.NetworkChecker
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches a result string from a URL, with retries and a file cache.
 */
abstract class CachedFetcher : FetchCallback {

    private var params: HashMap<Any, Any>? = null

    private var retryCount = 3                   // how many retries should we attempt
    private var retryDelayMillis = 2000L        // how long to wait between retries, 0 for no wait
    private var maxAgeMillis: Long = 7200000               // time in milliseconds the cached copy is considered good, <= 0 for no cache

    private val running = AtomicBoolean(false)

    abstract fun getUrl(): String?

    /**
     * Determine if this result should be fetched and passed to [onResult] or not.
     */
    abstract fun shouldFetch(): Boolean

    /**
     * Fetch the result, retrying after a delay while the fetch fails
     */
    fun fetchWithRetry(): FetchResult {
        //ensure that only one fetch runs at a time
        if (!running.getAndSet(true)) {
            // One first try plus retryCount retries: with 3, up to four fetches.
            var retry = retryCount + 1
            val retryDelay = retryDelayMillis

            try {
                var result: FetchResult? = null
                // The delay also follows the final failure, so with the defaults a total failure
                // sleeps about 8 s.
                while (retry-- > 0) {
                    result = fetchOnce(SyretorApplication.appContext)
                    if (result.status == FetchResult.Companion.STATUS_SUCCESS) {
                        return result
                    }
                    if (retryDelay > 0) {
                        Utils.sleep(retryDelay)
                    }
                }
                // retry starts at retryCount + 1, so with the default the loop has run and result
                // is set.
                return result!!
            } finally {
                // Cleared even when an exception escapes, so later calls are not reported as
                // already running.
                running.set(false)
            }
        }
        // The flag belongs to this instance; a second caller gets this status at once instead of
        // waiting.
        return FetchResult(FetchResult.Companion.STATUS_ALREADY_RUNNING)
    }

    private fun fetchOnce(context: Context): FetchResult {
        val result = FetchResult()
        val url = getUrl()

        // Checked on every attempt, so an empty URL still goes through all retries and delays.
        if (url.isNullOrEmpty()) {
            result.status = FetchResult.Companion.STATUS_URL_EMPTY
            return result
        }

        // check the cache
        val cachedResult = readCache(context, url)
        if (cachedResult != null) {
            return cachedResult
        }

        // check if we have internet (cache should work on offline)
        if (!NetworkChecker.isAvailable()) {
            result.status = FetchResult.Companion.STATUS_NO_INTERNET
            return result
        }

        try {
            // Params are sent only when there is at least one entry.
            val downloadResult: DownloadResult = if (null != params && params!!.isNotEmpty()) {
                NetworkClient.client.fetch(url, params!!)
            } else {
                NetworkClient.client.fetch(url)
            }
            if (downloadResult.isSuccess) {
                result.data = downloadResult.data()
                // Only successful downloads are written, so a failure never overwrites a good
                // cached copy.
                writeCache(context, url, result)
            } else {
                // fetch failed
                result.status = FetchResult.Companion.STATUS_FETCH_FAILED
                result.error = downloadResult.exception?.message ?: "Unknown Error"
            }
        } catch (e: Exception) {
            result.status = FetchResult.Companion.STATUS_FETCH_FAILED
            result.error = e.message
        }

        return result
    }

    /**
     * Write a result to the cache file for the given key
     */
    private fun writeCache(context: Context, key: String, result: FetchResult) {
        // The file name is the MD5 of the key. An empty hash skips caching.
        val hash = Md5Hasher.hashString(key)
        if (hash.isEmpty()) {
            return
        }
        val file = File(context.cacheDir, hash)
        // Format is saveTime#timestamp#data, with data last because it may itself contain the
        // divider.
        val sb = StringBuilder()
                .append(System.currentTimeMillis())
                .append(Companion.DIVIDER)
                .append(result.timestamp)
                .append(Companion.DIVIDER)
                .append(result.data)

        // Every instance locks on the class, so all cache file access is serialized through one
        // lock.
        synchronized(CachedFetcher::class.java) {
            val s = sb.toString()
            IoUtils.writeText(file, s)
        }
    }

    /**
     * Read a result from the cache

     * @return null if no valid cache exists
     */
    private fun readCache(context: Context, key: String): FetchResult? {
        // Zero or less disables reading only; writeCache still saves files.
        if (maxAgeMillis <= 0) {
            return null
        }

        val hash = Md5Hasher.hashString(key)
        if (hash.isEmpty()) {
            return null
        }
        val file = File(context.cacheDir, hash)
        if (!file.exists()) {
            return null
        }

        val text = readFileText(file)
        if (null == text) {
            return null
        }

        // The limit keeps dividers inside data: "5000#0#a#b" splits into 5000, 0 and "a#b".
        val parts = text.split(Companion.DIVIDER.toRegex(), 3)
        if (parts.size != 3) {
            return null
        }

        var result: FetchResult? = null
        // A malformed number leaves result null, so a corrupt file counts as a miss.
        try {
            val saved = parts[0].toLong()
            // Age counts from save time, not result.timestamp. With 7200000 ms, entries older than
            // two hours are deleted.
            if (System.currentTimeMillis() - saved > maxAgeMillis) {
                synchronized(CachedFetcher::class.java) {
                    file.delete()
                }

                return null
            }

            val cached = FetchResult()
            cached.timestamp = parts[1].toLong()
            cached.data = parts[2]
            result = cached
        } catch (e: Exception) {
        }

        return result
    }

    private fun readFileText(file: File): String? {
        synchronized(CachedFetcher::class.java) {
            val bytes = IoUtils.readBytes(file)
            // A null from readBytes reads as no cache.
            return bytes?.toString(Charsets.UTF_8)
        }
    }

    companion object {

        /**
         * Also used as a regex in readCache, where '#' matches itself.
         */
        private val DIVIDER = "#"
    }
}
