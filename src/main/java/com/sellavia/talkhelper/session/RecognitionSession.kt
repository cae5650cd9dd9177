/*
 * Runs one engine and audio source as a caption session and reports every change as a
 * RecognitionUpdate with a growing sequence. start is admitted through the process callbacks, then
 * moves STARTING -> LISTENING, or to ERROR with ENGINE_START or MICROPHONE_START. A non-recoverable
 * engine error while live gives ERROR with ENGINE_RUNTIME and stops capture. stop moves STOPPING
 * -> IDLE. An admitted run keeps its admission until it is shut down, so stopAdmittedSessions can
 * reach it. Engine events arrive on the engine's worker thread and are folded into the transcript
 * under lock; onUpdate is always called outside lock.
 */
package com.sellavia.talkhelper.session

import com.sellavia.talkhelper.asr.AsrConfig
import com.sellavia.talkhelper.asr.AsrEngine
import com.sellavia.talkhelper.asr.AsrEvent
import com.sellavia.talkhelper.audio.AudioSource
import com.sellavia.talkhelper.transcript.TranscriptLine
import com.sellavia.talkhelper.transcript.TranscriptReducer
import com.sellavia.talkhelper.transcript.TranscriptReview
import com.sellavia.talkhelper.transcript.TranscriptReviewResult
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class RecognitionSession(
    private val audioSource: AudioSource,
    private val engine: AsrEngine,
    private val config: AsrConfig,
    private val reviewClock: () -> Long,
    private val onUpdate: (RecognitionUpdate) -> Unit,
    private val canStartEngine: () -> Boolean,
    private val beginStartAttempt: (RecognitionSession) -> Boolean,
    private val endStartAttempt: (RecognitionSession) -> Unit,
) {
    // Guards the transcript, review, capture ids and latest update. Held only briefly, never while
    // calling the engine, the audio source or onUpdate.
    private val lock = Any()
    // Serializes start and stop sequences, which call the slow engine and audio source methods.
    // The engine listener never takes it, so engine.stop can wait for the worker while it is held.
    private val lifecycle = ReentrantLock()
    private val reducer = TranscriptReducer()
    private val review = TranscriptReview(reviewClock)
    private lateinit var registration: RecognitionSessionRegistration
    @Volatile
    private var startingBlocked = false
    // Guarded by lifecycle: true from a successful start until shutDown, error runs included.
    private var running = false
    private var nextCaptureId = NO_CAPTURE
    // Capture whose events are accepted; set once engine.start has returned true.
    private var liveCapture = NO_CAPTURE
    private var sequence = 0L
    private var latest = RecognitionUpdate(RecognitionState.IDLE, reducer.snapshot())

    internal fun attachProcessRegistration(registration: RecognitionSessionRegistration) {
        this.registration = registration
    }

    internal fun processRegistration(): RecognitionSessionRegistration = registration

    fun blockStarting() {
        startingBlocked = true
    }

    fun currentUpdate(): RecognitionUpdate = synchronized(lock) { latest }

    // Returns true when the engine and the microphone both started. A refused start emits nothing.
    fun start(): Boolean = lifecycle.withLock {
        // A run that ended in a runtime error is shut down here before a new attempt.
        if (running && currentUpdate().state != RecognitionState.ERROR) return false
        shutDown()
        if (startingBlocked || !canStartEngine() || !beginStartAttempt(this)) return false
        try {
            val capture = synchronized(lock) { ++nextCaptureId }
            publish(RecognitionState.STARTING)
            val engineStarted = runCatching {
                engine.start(config) { event -> onEngineEvent(event, capture) }
            }.getOrDefault(false)
            if (!engineStarted) {
                publish(RecognitionState.ERROR, RecognitionFailure.ENGINE_START)
                return false
            }
            synchronized(lock) { liveCapture = capture }
            if (!runCatching { audioSource.start(engine::acceptPcm16) }.getOrDefault(false)) {
                runCatching { engine.stop() }
                synchronized(lock) { liveCapture = NO_CAPTURE }
                publish(RecognitionState.ERROR, RecognitionFailure.MICROPHONE_START)
                return false
            }
            running = true
            // A runtime error may already have moved the session to ERROR; it is kept.
            val listening = synchronized(lock) {
                if (latest.state == RecognitionState.STARTING) record(RecognitionState.LISTENING) else null
            }
            listening?.let(onUpdate)
            return true
        } finally {
            // Only a failed attempt gives up its admission here; a running one does so in shutDown.
            if (!running) endStartAttempt(this)
        }
    }

    fun stop() {
        lifecycle.withLock { stopLocked() }
    }

    // The transcript lives in this session, so a pause keeps it for the following resume.
    fun pause() = stop()

    fun resume(): Boolean = start()

    // Returns false when a start in progress outlasts the timeout or the engine has not confirmed
    // its release in time. A negative timeout is treated as zero.
    fun stopAndWait(timeoutMs: Long): Boolean {
        val deadline = System.nanoTime() + timeoutMs.coerceAtLeast(0L) * NANOS_PER_MILLISECOND
        val locked = try {
            lifecycle.tryLock(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        if (!locked) return false
        try {
            stopLocked()
        } finally {
            lifecycle.unlock()
        }
        val remainingMs = ((deadline - System.nanoTime()) / NANOS_PER_MILLISECOND).coerceAtLeast(0L)
        return runCatching { engine.awaitStopped(remainingMs) }.getOrDefault(false)
    }

    fun previous(): RecognitionNavigationResult =
        navigate { history -> review.previous(history, latest.transcript.provisional.isNotEmpty()) }

    fun next(): RecognitionNavigationResult = navigate { history -> review.next(history) }

    // Returns the emitted update when the review timed out, otherwise null.
    fun expireReviewIfNeeded(): RecognitionUpdate? {
        val update = synchronized(lock) {
            review.expireIfNeeded(reducer.finalHistory()) ?: return null
            record(latest.state, latest.failure)
        }
        onUpdate(update)
        return update
    }

    private fun navigate(step: (List<TranscriptLine>) -> TranscriptReviewResult): RecognitionNavigationResult {
        val result = synchronized(lock) {
            val outcome = step(reducer.finalHistory()).outcome
            RecognitionNavigationResult(record(latest.state, latest.failure), outcome)
        }
        onUpdate(result.update)
        return result
    }

    // Runs on the engine's worker thread, or inside engine.start, which reports its own failure
    // through its return value; those events are ignored because liveCapture is not yet set.
    private fun onEngineEvent(event: AsrEvent, capture: Long) {
        var runtimeFailure = false
        val update = synchronized(lock) {
            if (capture != liveCapture) return
            if (event is AsrEvent.Error) {
                val live = latest.state == RecognitionState.STARTING || latest.state == RecognitionState.LISTENING
                if (event.recoverable || !live) return
                runtimeFailure = true
                record(RecognitionState.ERROR, RecognitionFailure.ENGINE_RUNTIME)
            } else {
                reducer.accept(event, capture)
                record(latest.state, latest.failure)
            }
        }
        onUpdate(update)
        if (runtimeFailure) {
            // Both calls are idempotent, so a concurrent stop or the later shutDown may repeat them.
            runCatching { audioSource.stop() }
            runCatching { engine.stop() }
        }
    }

    // Caller holds lifecycle.
    private fun stopLocked() {
        if (!running) return
        publish(RecognitionState.STOPPING)
        shutDown()
        publish(RecognitionState.IDLE)
    }

    // Caller holds lifecycle. Audio stops first so the engine's final flush sees no new samples;
    // events from that flush still count because liveCapture is cleared only afterwards.
    private fun shutDown() {
        if (!running) return
        runCatching { audioSource.stop() }
        runCatching { engine.stop() }
        synchronized(lock) { liveCapture = NO_CAPTURE }
        running = false
        endStartAttempt(this)
    }

    private fun publish(state: RecognitionState, failure: RecognitionFailure? = null) {
        onUpdate(synchronized(lock) { record(state, failure) })
    }

    // Caller holds lock. The review state is recomputed so new finals update its position and total.
    private fun record(state: RecognitionState, failure: RecognitionFailure? = null): RecognitionUpdate =
        RecognitionUpdate(
            state = state,
            transcript = reducer.snapshot(),
            failure = failure,
            review = review.current(reducer.finalHistory()),
            sequence = ++sequence,
        ).also { latest = it }

    private companion object {
        const val NANOS_PER_MILLISECOND = 1_000_000L
        const val NO_CAPTURE = 0L
    }
}
