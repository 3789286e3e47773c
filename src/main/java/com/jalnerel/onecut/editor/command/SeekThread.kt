/*
 * Runs seeks on its own thread. Callers enqueue SeekRequests, and run() takes them one at a time,
 * clamps the time to the first entry of controller.duration, and calls controller.seek with a
 * normal or exact flag by mode. Each enqueue clears the queue, so a burst of requests collapses to
 * the latest.
 */
package com.jalnerel.onecut.editor.command

import com.jalnerel.onecut.nativelib.FFPlayer
import com.jalnerel.onecut.nativelib.media.MediaController

import java.util.concurrent.LinkedBlockingQueue

class SeekThread(private val controller: MediaController) : Thread() {
    val queue = LinkedBlockingQueue<SeekRequest>(10)
    var running = true

    private var request: SeekRequest? = null
    private var duration = 0L
    private var tracks: LongArray? = null
    private var time = 0L

    fun enqueue(request: SeekRequest): Boolean {
        queue.clear()
        return queue.offer(request)
    }

    override fun run() {
        super.run()
        while (running) {
            try {
                request = queue.take()
                if (request == null) continue
                tracks = controller.duration
                duration = -1L

                time = request!!.time

                val durations = tracks
                if (durations != null) {
                    if (durations.isNotEmpty()) {
                        duration = durations[0]
                    }
                }
                // clamp seeks past the end to the total duration
                if (duration in 0..time - 1) {
                    time = duration
                }
                if (time != controller.currentTime) {
                    if (request!!.mode == 0) {
                        controller.seek(time, FFPlayer.SeekFlag.FLAG_NORMAL)
                    } else {
                        controller.seek(time, FFPlayer.SeekFlag.FLAG_EXACT)
                    }
                }
            } catch (e: InterruptedException) {
                // An interrupt while running is still true is ignored and take waits again, so
                // stopping needs running set to false before interrupting.
                if (!running) {
                    interrupt()
                    break
                }
            }
        }
    }
}
