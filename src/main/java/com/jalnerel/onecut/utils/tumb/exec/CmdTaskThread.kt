/*
 * Worker loop that pulls tasks from the shared queue and runs one at a time, idling in 50 ms steps
 * while CmdTaskQueue is busy. quit clears running and interrupts a blocked take.
 */
package com.jalnerel.onecut.utils.tumb.exec

import com.syretor.android.framework.util.Utils
import com.syretor.android.framework.util2.LogWriter
import java.util.concurrent.PriorityBlockingQueue

class CmdTaskThread(private val taskQueue: PriorityBlockingQueue<Task>) : Thread() {
    private var running: Boolean = true

    fun quit() {
        running = false
        interrupt()
    }

    override fun run() {
        LogWriter.writeMessage("zx")
        while (running) {
            try {
                if (!CmdTaskQueue.isBusy()&&running) {
                    val task = taskQueue.take() as CmdTask
                    "获取命令任务：cmd=${task.cmdValue.cmdString}".apply {
                        LogWriter.writeMessage("zx-CmdTask")
                    }

                    // Busy may have been set during take, so it is rechecked and the task
                    // requeued.
                    if (!CmdTaskQueue.isBusy()&&running) {
                        task.execute()
                    }else{
                        LogWriter.writeMessage("zx-CmdTask")
                        taskQueue.put(task)
                    }
                }
            } catch (e: InterruptedException) {
                // An interrupt from quit ends the loop; any other interrupt just retries.
                if (!running) {
                    interrupt()
                    break
                }
                continue
            }
            Utils.sleep(50)
        }
    }
}
