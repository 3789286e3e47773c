/*
 * Carries one fetch outcome: status defaults to success, data holds the body, error holds a
 * failure message, and timestamp is saved with cached copies.
 */
package com.syretor.android.framework.cache

class FetchResult
/**
 * @param status the result status
 */
(var status: Int = FetchResult.Companion.STATUS_SUCCESS) {

    var timestamp: Long = 0
    var data: String? = null
    var error: String? = null

    companion object {

        val STATUS_SUCCESS = 0
        val STATUS_FETCH_FAILED = 3
        val STATUS_NO_INTERNET = 4
        val STATUS_URL_EMPTY = 5
        val STATUS_ALREADY_RUNNING = 6
    }
}
