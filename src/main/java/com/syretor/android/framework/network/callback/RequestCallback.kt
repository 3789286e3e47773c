/*
 * Outcome of NetworkClient.upload, called on its pool thread.
 */
package com.syretor.android.framework.network.callback

import com.syretor.android.framework.network.DownloadResult

interface RequestCallback {
    fun onSuccess()

    fun onFailure(result: DownloadResult)
}
