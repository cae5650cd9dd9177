/*
 * Queues PCM16 chunks under one lock and hands them to onSamples in arrival order from a drain
 * task run on the executor. The workerScheduled flag means concurrent enqueue and close calls
 * schedule a single drain, and drain clears the flag only after a locked check finds the queue
 * empty. close marks the queue closing, refuses later enqueues, and has drain run onDrained once
 * every queued chunk has been processed. An error from the executor, from onSamples or from
 * onDrained goes to onFailure, which fires at most once per queue.
 */
package com.sellavia.talkhelper.asr

import java.util.ArrayDeque
import java.util.concurrent.Executor

class Pcm16WorkQueue(
    private val executor: Executor,
    private val onSamples: (ShortArray) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) {
    private val lock = Any()
    private val pending = ArrayDeque<ShortArray>()
    private var pendingSampleCount = 0L
    private var workerScheduled = false
    private var closing = false
    private var closeAction: (() -> Unit)? = null
    private var failureReported = false

    /**
     * Returns false only after close. An empty chunk is accepted but never queued, so it never
     * wakes a worker.
     */
    fun enqueue(samples: ShortArray): Boolean {
        if (samples.isEmpty()) return true
        val shouldStartWorker: Boolean
        synchronized(lock) {
            if (closing) return false
            pending.addLast(samples)
            pendingSampleCount += samples.size
            shouldStartWorker = !workerScheduled
            workerScheduled = true
        }

        if (shouldStartWorker) scheduleWorker()
        return true
    }

    fun hasPendingAudio(): Boolean = synchronized(lock) { pending.isNotEmpty() }

    fun pendingSampleCount(): Long = synchronized(lock) { pendingSampleCount }

    /**
     * A second close returns false and its action is dropped. A worker is scheduled even when
     * nothing is pending, so onDrained still runs on the executor.
     */
    fun close(onDrained: () -> Unit): Boolean {
        val shouldStartWorker: Boolean
        synchronized(lock) {
            if (closing) return false
            closing = true
            closeAction = onDrained
            shouldStartWorker = !workerScheduled
            workerScheduled = true
        }

        if (shouldStartWorker) scheduleWorker()
        return true
    }

    private fun scheduleWorker() {
        try {
            // A rejected task is reported through fail, not thrown to the caller of enqueue or
            // close.
            executor.execute(::drain)
        } catch (error: Throwable) {
            fail(error)
        }
    }

    private fun drain() {
        while (true) {
            // One chunk is taken under the lock, and onSamples runs outside it so enqueue never
            // waits on processing.
            val chunk = synchronized(lock) {
                if (pending.isEmpty()) {
                    null
                } else {
                    pending.removeFirst().also { dequeued ->
                        pendingSampleCount -= dequeued.size
                    }
                }
            }

            if (chunk != null) {
                try {
                    onSamples(chunk)
                } catch (error: Throwable) {
                    // A throwing callback ends this drain, and the remaining chunks stay queued.
                    fail(error)
                    return
                }
                continue
            }

            // Emptiness is checked again under the lock before workerScheduled is cleared, so a
            // chunk enqueued after the first check is picked up by this loop and not stranded.
            var drained = false
            val drainedAction = synchronized(lock) {
                if (pending.isEmpty()) {
                    workerScheduled = false
                    drained = true
                    // The close action is taken and nulled in one step, so it can run only once.
                    if (closing) closeAction.also { closeAction = null } else null
                } else {
                    null
                }
            }

            if (drainedAction != null) {
                try {
                    drainedAction()
                } catch (error: Throwable) {
                    fail(error)
                }
                return
            }

            // The loop continues only when a chunk arrived between the two locked checks. Once this
            // drain has cleared workerScheduled it ends, as a later enqueue schedules a new drain.
            if (drained) return
        }
    }

    private fun fail(error: Throwable) {
        val shouldReport = synchronized(lock) {
            if (failureReported) {
                false
            } else {
                // failureReported latches, and clearing closeAction means onDrained never runs
                // after a failure.
                failureReported = true
                workerScheduled = false
                closeAction = null
                true
            }
        }
        if (shouldReport) onFailure(error)
    }
}
