/*
 * The same three callbacks under other names, for the second download overload.
 */
package com.syretor.android.framework.network.listener

import com.syretor.android.framework.network.DownloadResult
import java.io.File

interface DownloadCallback {
    fun onDownloaded(file: File)

    fun onProgress(downloaded: Long, total: Long)

    fun onError(result: DownloadResult)
}
