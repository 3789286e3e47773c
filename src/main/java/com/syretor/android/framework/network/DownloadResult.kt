package com.syretor.android.framework.network

/**
 * Outcome of one HTTP exchange: the status code, the body text and the failure, if any.
 */
class DownloadResult(val code: Int, private val body: String?, val exception: Throwable? = null) {

    val isSuccess: Boolean
        get() = exception == null && code in 200..299

    val reason: String
        get() = exception?.message ?: "HTTP $code"

    val detail: String
        get() = "$reason: ${body ?: ""}"

    fun data(): String? = body

    fun body(): String? = body

    fun bodyString(): String? = body
}
