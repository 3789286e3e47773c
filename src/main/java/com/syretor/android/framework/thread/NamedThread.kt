/*
 * Threads named from one shared counter, as dmT-1, dmT-2 and so on, so every constructor gives a
 * distinct name.
 */
package com.syretor.android.framework.thread

import java.util.concurrent.atomic.AtomicInteger

class NamedThread : Thread {

    companion object {
        private val threadCount = AtomicInteger(1)

        fun nextName(): String {
            return "dmT-" + threadCount.getAndIncrement()
        }
    }

    constructor() : super(nextName())

    constructor(runnable: Runnable) : super(runnable, nextName())
}
