/*
 * Walks a directory tree on a background thread and hands each found entry to a shared thread
 * pool. A task there either classifies a non-empty file into FileClassifyHelper's lists or queues
 * a directory's children. The driving loop in startScan takes entries from a FileQueue by cursor
 * and submits them. Each task then bumps the queue's finished counter and calls endScanIfComplete,
 * which reports the lists to the ScanListener once that counter reaches the number of entries ever
 * queued. The loop, processFile and endScanIfComplete all check that their FileQueue is still the
 * current one, so a new scan or a cancel turns the old scan's work into no-ops.
 */
package com.jalnerel.onecut.filebrowser.file.manager

import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.filebrowser.file.cache.FileClassifyHelper
import com.jalnerel.onecut.filebrowser.file.filter.FileTimeComparator
import com.jalnerel.onecut.filebrowser.file.filter.MediaFileFilter
import com.jalnerel.onecut.filebrowser.file.manager.listener.ScanListener
import org.jetbrains.anko.doAsync
import java.io.File
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class FileScanManager {
    private val TAG = "zl--FileScanManager--"

    /**
     * A directory whose absolute path splits on "/" into this many parts or more is not expanded;
     * see submitTask.
     */
    private var maxDepth = 9

    /**
     * 0 collects videos and images, 1 collects audio; any other value collects nothing and reports
     * no result.
     */
    private var scanType: Int = 0

    private var running = true

    // Each scan gets a fresh queue; tasks of an older queue are ignored.
    private var queue = FileQueue()
    /**
     * One pool, sized to the processor count plus one, serves every scan of this manager.
     */
    private var executor: ExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1)
    /**
     * Set when a scan ends or is cancelled, after which the driving loop stops submitting the
     * entries it takes.
     */
    private var aborted = false

    private var completed = false

    private var listener: ScanListener? = null

    var scanning = false

    fun startScan(scanType: Int, root: File, isFileOnly: Boolean, listener: ScanListener?) {
        this.listener = listener
        if (!root.exists()) {
            listener?.onScanCancel()
            return
        }
        val scanQueue = FileQueue()
        this.scanType = scanType
        queue = scanQueue
        clearHelperLists()
        running = true
        completed = false
        aborted = false

        listener?.onScanStart()
        scanning = true
        LogWriter.writeMessage(TAG)
        LogWriter.writeMessage(TAG)
        doAsync {
            // An unreadable or empty root ends the scan at once with an empty result.
            val rootFiles = root.listFiles() ?: emptyArray()
            scanQueue.addFiles(rootFiles)
            if (rootFiles.isEmpty()) endScanIfComplete(scanQueue, 0)
            // Spins until the scan ends, is cancelled or is replaced; a null from takeNext only
            // means running tasks have not yet queued more entries.
            while (running && (!completed) && scanQueue === queue) {
                val file = scanQueue.takeNext()
                if (file != null && !aborted) {
                    submitTask(scanQueue, file, isFileOnly)
                }
            }
        }
    }


    @Synchronized
    fun cancel() {
        LogWriter.writeMessage(TAG)
        completed = true
        scanning = false
        aborted = true
        running = false
        // The fresh queue makes in-flight tasks of the cancelled scan fail the identity checks in
        // processFile and endScanIfComplete.
        queue = FileQueue()
        clearHelperLists()
        listener?.onScanComplete()
    }

    @Synchronized
    private fun processFile(scanQueue: FileQueue, file: File) {
        if (scanQueue !== queue) return
        listener?.onScanProgress()
        val classifyHelper = FileClassifyHelper.helper
        when (scanType) {
            0 -> {
                // Videos are added with true and images with false; any other file is skipped.
                if (MediaFileFilter.instance.isVideoFile(file)) {
                    classifyHelper.addVideoFile(classifyHelper.documentDirectories, file, true)
                } else if (MediaFileFilter.instance.isImageFile(file)) {
                    classifyHelper.addVideoFile(classifyHelper.documentDirectories, file, false)
                }
            }
            1 -> {
                val filter = MediaFileFilter.instance
                val audioExtensions = filter.audioExt
                val extension = file.extension.lowercase()
                // A file counts only if its lowercased extension is listed and its size is
                // strictly larger than the filter's audioSize.
                if (audioExtensions.contains(extension) && file.length() > filter.audioSize) {
                    classifyHelper.addAudioFile(classifyHelper.directories, file)
                }
            }

        }
    }

    /**
     * 所有已入队的文件都处理完后结束扫描
     */
    @Synchronized
    private fun endScanIfComplete(scanQueue: FileQueue, finishedCount: Int) {
        if (scanQueue !== queue) return
        // queuedCount is every entry ever added, not what is left, so equality means every added
        // entry has finished. Example: a root holding 2 directories of 3 files each queues 8
        // entries, and the eighth finished task ends the scan.
        val totalCount = scanQueue.queuedCount()
        if (totalCount == finishedCount) {
            aborted = true
            running = false
            LogWriter.writeMessage(TAG)
            scanning = false
            val classifyHelper = FileClassifyHelper.helper
            when (scanType) {
                0 -> {
                    try {
                        // Only scan type 0 is sorted; if sorting throws, the error is printed and
                        // the unsorted list is still reported.
                        Collections.sort(classifyHelper.files, FileTimeComparator())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    listener?.onScanResult(classifyHelper.documentDirectories, classifyHelper.files)
                }
                1 -> {
                    listener?.onScanResult(classifyHelper.directories, classifyHelper.files)
                }
            }
            completed = true
            clearHelperLists()

        }
    }

    private fun clearHelperLists() {
        val classifyHelper = FileClassifyHelper.helper
        classifyHelper.documentDirectories.clear()
        classifyHelper.directories.clear()
        classifyHelper.files.clear()
    }

    private fun submitTask(scanQueue: FileQueue, file: File, isFileOnly: Boolean) {
        if (completed) return
        executor.execute {
            // With isFileOnly, directories are neither processed nor expanded, so only the root's
            // direct files are scanned.
            if (isFileOnly) {
                if (file.isFile && file.length() != 0L) {
                    processFile(scanQueue, file)
                }
            } else {
                if (file.isFile) {
                    if (file.length() != 0L) {
                        processFile(scanQueue, file)
                    }
                } else {
                    val subFiles = file.listFiles()
                    if (!subFiles.isNullOrEmpty()) {
                        // Example: /storage/emulated/0/DCIM splits into 5 parts, because the
                        // leading slash gives an empty first part; 5 is under 9, so its children
                        // are queued.
                        val splitDepth = file.absolutePath.split("/").size
                        if (splitDepth < maxDepth) {
                            scanQueue.addFiles(subFiles)
                        }
                    }
                }
            }
            // Children are queued before this task counts as finished, so the totals cannot match
            // while a directory still has children left to queue.
            endScanIfComplete(scanQueue, scanQueue.finishedCount.incrementAndGet())
        }
    }


    class FileQueue {
        private val pendingFiles = ArrayList<File>()
        private var nextIndex = 0
        val finishedCount = AtomicInteger(0)

        /**
         * Moves a cursor instead of removing entries, so the list keeps every entry and its size
         * stays the total queued.
         */
        fun takeNext(): File? = synchronized(pendingFiles) {
            if (pendingFiles.size > nextIndex) {
                return pendingFiles[nextIndex++]
            }
            return null
        }

        fun addFiles(files: Array<File>){
            synchronized(pendingFiles) {
                pendingFiles.addAll(files)
            }
        }

        fun queuedCount() : Int = synchronized(pendingFiles) {
            return pendingFiles.size
        }
    }

    companion object {
        /**
         * The single shared manager, created on first access.
         */
        val manager: FileScanManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            FileScanManager()
        }
    }
}
