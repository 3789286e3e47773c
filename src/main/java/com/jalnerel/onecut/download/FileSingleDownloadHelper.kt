package com.jalnerel.onecut.download

import android.support.v4.util.ArrayMap
import com.syretor.android.framework.network.DownloadResult
import com.syretor.android.framework.network.NetworkClient
import com.syretor.android.framework.network.listener.DownloadCallback
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util2.NetworkChecker
import java.io.File
import java.util.Vector

/**
 * 单文件下载帮助类，同一 key 的请求合并为一个下载任务
 */
object FileSingleDownloadHelper {

    interface FileDownloadCallback {

        fun onSuccess(file: File)

        fun onFailure()

        //提前取消下载
        fun onCancel()
    }

    /**
     * 下载任务
     */
    class DownloadTask internal constructor(internal val key: String, internal val url: String, file: File, callback: FileDownloadCallback?) {

        /**
         * The transfer writes to a sibling ending in ".tmp", so a partial file never sits at the
         * target path, and onDownloaded strips these four characters.
         */
        internal val tempFile: File = File(file.absolutePath + ".tmp")
        /**
         * Vector's add and clear are synchronized, because download() can add callbacks from
         * another thread while the task is still running.
         */
        val callbacks: Vector<FileDownloadCallback?> = Vector()

        /**
         * Set in download() for new tasks, before the network call that uses it.
         */
        internal lateinit var mFileDownloadListener: DownloadListener

        init {
            if (callback != null) {
                this.callbacks.add(callback)
            }
        }

        /**
         * An exception from one callback skips the remaining ones. The key is freed before the
         * callbacks run and the finally block still empties the list, so a later download()
         * starts a new task.
         */
        internal fun notifySuccess(file: File) {
            releaseKey()
            try {
                for (callback in callbacks) {
                    callback?.onSuccess(file)
                }
            }
            catch (e: Exception) {
                // 忽略回调异常
            }
            finally {
                callbacks.clear()
            }
        }

        private fun releaseKey() {
            synchronized(downloadMap) {
                // A task cancelled and replaced under the same key leaves the newer one in place.
                if (downloadMap[key] === this) downloadMap.remove(key)
            }
        }

        /**
         * Works like notifySuccess: the key is freed first, an exception stops the remaining
         * callbacks, and the list is always cleared.
         */
        internal fun notifyFailure() {
            releaseKey()
            try {
                for (callback in callbacks) {
                    callback?.onFailure()
                }
            }
            catch (e: Exception) {
                // 忽略回调异常
            }
            finally {
                callbacks.clear()
            }
        }

    }

    internal class DownloadListener(private val task: DownloadTask) : DownloadCallback {

        override fun onError(result: DownloadResult) {
            task.notifyFailure()
        }

        override fun onProgress(downloaded: Long, total: Long) {
            for (callback in task.callbacks) {
            }
        }

        override fun onDownloaded(file: File) {
            // 去掉 ".tmp" 后缀
            val fileName = file.absolutePath
            // For "/a/b.apk.tmp" (12 characters), keeping the first 8 gives "/a/b.apk".
            val length = fileName.length - 4
            val newName = fileName.substring(0, length)
            val targetFile = File(newName)
            // renameTo reports failure by returning false rather than throwing, and that case is
            // passed on as a download failure.
            val ok = file.renameTo(targetFile)
            if (ok) {
                task.notifySuccess(targetFile)
            }
            else {
                task.notifyFailure()
            }
        }

    }

    private val downloadMap = ArrayMap<String, DownloadTask>()

    @JvmStatic
    fun download(key: String, file: File, callback: FileDownloadCallback?) {

        LogWriter.writeTagged("zl---FileSingleDownloadHelper---")
        
        // Without a network the caller fails at once and no task is registered.
        if (!NetworkChecker.isNetworkAvailable()) {
            LogWriter.writeTagged("zl---FileSingleDownloadHelper---")
            callback?.onFailure()
            return
        }

        // 是否是一个新的下载任务
        var task: DownloadTask?
        var newTask: Boolean

        synchronized(downloadMap) {
            // The lookup and the insert share one lock, so two callers with the same key cannot
            // both create a task.
            task = downloadMap[key]
            if (task == null) {
                // The key is also passed as the task's url, and that value is what NetworkClient
                // downloads.
                task = DownloadTask(key, key, file, callback)
                downloadMap[key] = task!!
                newTask = true
            }
            else {
                newTask = false
                // 不是新任务，合并并监听回调
                if (callback != null) {
                    // A joining caller's file argument is ignored, and on success it gets the
                    // first caller's target file.
                    task!!.callbacks.add(callback)
                }
            }
        }

        // Directory setup and the network call run outside the lock.
        if (newTask) {
            LogWriter.writeTagged("zl---FileSingleDownloadHelper---")

            val parent = task!!.tempFile.parentFile
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            // Deletes a leftover temp file from an earlier attempt so the transfer starts from
            // empty.
            task!!.tempFile.delete()
            task!!.mFileDownloadListener = DownloadListener(task!!)

            NetworkClient.instance.download(task!!.url, task!!.tempFile, task!!.mFileDownloadListener)
        }
        else {
            LogWriter.writeTagged("zl---FileSingleDownloadHelper---")
        }
    }

    @JvmStatic
    fun cancel(key: String) {
        synchronized(downloadMap) {
            // If the transfer finishes after this, releaseKey finds the entry gone or replaced and
            // leaves it alone, and the cleared list has no callbacks left to call.
            val task = downloadMap[key]
            if (null != task) {
                try {
                    for (callback in task.callbacks) {
                        callback?.onCancel()
                    }
                }
                catch (e: Exception) {
                    // 忽略回调异常
                }
                finally {
                    task.callbacks.clear()
                    downloadMap.remove(task.key)
                }
            }
        }
    }
}
