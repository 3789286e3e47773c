/*
 * Unit of queued work: a priority for ordering, plus execution.
 */
package com.jalnerel.onecut.utils.tumb.exec

interface Task {
    fun getPriority(): Int

    fun execute()
}
