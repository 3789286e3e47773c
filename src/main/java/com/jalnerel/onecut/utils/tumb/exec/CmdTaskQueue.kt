/*
 * Priority queue of tasks served by one worker thread, shared through the lazy INSTANCE. add
 * starts the worker on demand, stop quits it and clears pending tasks, and the companion busy flag
 * pauses the worker between commands.
 */
package com.jalnerel.onecut.utils.tumb.exec

import com.syretor.android.framework.util2.LogWriter
import java.util.Comparator
import java.util.concurrent.PriorityBlockingQueue

class CmdTaskQueue {
    /**
     * Lower values are taken first: priorities 1 and 3 give -2, so 1 leads.
     */
    private val taskQueue = PriorityBlockingQueue<Task>(11, Comparator { first, second ->
        if (first.getPriority() == second.getPriority()) {
            return@Comparator 0
        }
        first.getPriority() - second.getPriority()
    })

    private var worker: CmdTaskThread? = null

    fun start() {
        stop()
        worker = CmdTaskThread(taskQueue)
        worker?.start()
    }

    companion object Holder {
        // Set while a command is executing; the worker takes no new task until it is cleared.
        private var busy: Boolean = false
        fun setBusy(busy: Boolean) {
            this.busy = busy
        }

        fun isBusy():Boolean = this.busy
        val INSTANCE: CmdTaskQueue by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CmdTaskQueue() }
    }

    fun stop() {
        LogWriter.logCallSite()
        worker?.quit()
        worker = null
        taskQueue.clear()
    }

    /**
     * A task already queued, by its equals, is not added again; the size is returned either way.
     */
    fun <T : Task> add(task: T): Int {
        if (taskQueue.contains(task)) {
            return taskQueue.size
        }
        if (worker == null) {
            start()
        }
        taskQueue.offer(task)
        return taskQueue.size
    }
}
