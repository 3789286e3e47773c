/*
 * Callbacks for NetworkClient.download, run on its pool thread; onFailure gets the DownloadResult.
 */
package com.syretor.android.framework.network.download

import com.syretor.android.framework.network.DownloadResult
import java.io.File

interface DownloadCallback {
    fun onSuccess(file: File)

    fun onProgress(progress: Long, total: Long)

    fun onFailure(result: DownloadResult)
}
