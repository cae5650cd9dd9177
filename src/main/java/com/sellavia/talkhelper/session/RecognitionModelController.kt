/*
 * Owns the active ASR model and its RecognitionSession, and replaces both only while holding a
 * switch token from the shared RecognitionProcessState. A switch stops every admitted session and
 * the current one, then builds the target engine and probes it with a start/stop cycle. A ready
 * probe installs a newly registered session. Otherwise it rebuilds and probes the previous model
 * as a rollback. An unreleased engine or any thrown error blocks further starts and keeps the
 * previous session. Public state methods synchronize on the controller, and the one-argument
 * switchTo takes a token through beginSwitch before delegating to the token overload.
 */
package com.sellavia.talkhelper.session

import com.sellavia.talkhelper.asr.AsrConfig
import com.sellavia.talkhelper.asr.AsrEngine
import com.sellavia.talkhelper.asr.AsrEvent
import com.sellavia.talkhelper.asr.AsrModel
import com.sellavia.talkhelper.audio.AudioSource

class RecognitionModelController internal constructor(
    private val audioSource: AudioSource,
    private val initialModel: AsrModel,
    private val engineFactory: (AsrModel) -> AsrEngine,
    private val config: AsrConfig = AsrConfig(),
    private val reviewClock: () -> Long = { System.nanoTime() / NANOS_PER_MILLISECOND },
    private val onUpdate: (RecognitionUpdate) -> Unit,
    private val processState: RecognitionProcessState = RecognitionProcessStateHolder.state,
) {
    // Changes only inside a switch attempt or block(), always together with session.
    private var model: AsrModel = initialModel
    // Built at construction, so every controller has a registered session, even when engine
    // creation is disallowed.
    private var session: RecognitionSession = createInitialSession()

    @Synchronized
    fun currentModel(): AsrModel = model

    @Synchronized
    fun currentSession(): RecognitionSession = session

    @Synchronized
    fun canStart(): Boolean = processState.canStart(session.processRegistration())

    @Synchronized
    fun isPermanentlyBlocked(): Boolean = processState.isPermanentlyBlocked

    @Synchronized
    fun isSwitchInProgress(): Boolean = processState.isSwitchInProgress

    @Synchronized
    internal fun beginSwitch(target: AsrModel): RecognitionSwitchToken? {
        if (target === model || !canStart()) {
            return null
        }
        return processState.beginSwitch()
    }

    fun switchTo(target: AsrModel): ModelSwitchResult {
        // Without a token, an identical target reports UNCHANGED and any other refusal reports
        // BLOCKED, with the current model.
        val token = beginSwitch(target) ?: return ModelSwitchResult(
            status = if (target === currentModel()) {
                ModelSwitchStatus.UNCHANGED
            } else {
                ModelSwitchStatus.BLOCKED
            },
            model = currentModel(),
        )
        return switchTo(target, token)
    }

    @Synchronized
    internal fun switchTo(target: AsrModel, token: RecognitionSwitchToken): ModelSwitchResult {
        // A token this process state does not own blocks only the current session and skips
        // finishSwitch.
        if (!processState.ownsSwitch(token)) {
            session.blockStarting()
            return ModelSwitchResult(ModelSwitchStatus.BLOCKED, model)
        }
        // Snapshots the pair so every failure path restores exactly what was active before.
        val previousModel = model
        val previousSession = session
        return try {
            attemptSwitch(target, previousModel, previousSession)
        } catch (error: Throwable) {
            block(previousModel, previousSession)
        } finally {
            // Releases the token on every path after the ownership check, blocked results
            // included.
            processState.finishSwitch(token)
        }
    }

    private fun attemptSwitch(
        target: AsrModel,
        previousModel: AsrModel,
        previousSession: RecognitionSession,
    ): ModelSwitchResult {
        // No new engine may be created until all admitted sessions confirm they stopped.
        if (!processState.stopAdmittedSessions(RECOGNIZER_RELEASE_TIMEOUT_MS)) {
            return block(previousModel, previousSession)
        }

        if (!previousSession.stopAndWait(RECOGNIZER_RELEASE_TIMEOUT_MS)) {
            return block(previousModel, previousSession)
        }

        // A throwing factory counts as no candidate and falls through to rollback.
        val candidate = runCatching { engineFactory(target) }.getOrNull()
        if (candidate != null) {
            val probe = probe(candidate)
            if (probe.ready) {
                val newSession = createSession(candidate, target)
                model = target
                session = newSession
                processState.markSwitchSuccess(target, newSession.processRegistration())
                return ModelSwitchResult(ModelSwitchStatus.SWITCHED, target)
            }
            // The failed engine may still hold the recognizer, so rollback is skipped.
            if (!probe.released) {
                return block(previousModel, previousSession)
            }
        }

        // Example: if the factory throws, rollbackProbe is null, so `released == false` is false
        // and previousSession is reused. A released but unready probe also reuses it.
        val rollback = runCatching { engineFactory(previousModel) }.getOrNull()
        val rollbackProbe = rollback?.let(::probe)
        if (rollback != null && rollbackProbe?.ready == true) {
            session = createSession(rollback, previousModel)
        } else if (rollbackProbe?.released == false) {
            return block(previousModel, previousSession)
        } else {
            session = previousSession
        }
        model = previousModel
        // Recorded even on rollback, with whichever session is now current.
        processState.markSwitchSuccess(previousModel, session.processRegistration())
        return ModelSwitchResult(ModelSwitchStatus.ROLLED_BACK, previousModel)
    }

    // ready requires a true start, no Error event, and a confirmed release, so ready implies
    // released. Example: a start returning true followed by an Error event gives ready=false and
    // possibly released=true, which leads to rollback.
    private fun probe(engine: AsrEngine): ProbeResult {
        var sawError = false
        val started = runCatching {
            engine.start(config) { event ->
                if (event is AsrEvent.Error) {
                    sawError = true
                }
            }
        }.getOrDefault(false)

        // Stop runs even after a failed or throwing start, and its exceptions are ignored.
        runCatching { engine.stop() }
        val released = runCatching {
            engine.awaitStopped(RECOGNIZER_RELEASE_TIMEOUT_MS)
        }.getOrDefault(false)
        return ProbeResult(ready = started && !sawError && released, released = released)
    }

    private fun block(
        previousModel: AsrModel,
        previousSession: RecognitionSession,
    ): ModelSwitchResult {
        // Blocks starts process-wide and on the retained session, then restores
        // the previous model and session.
        processState.blockStarts()
        previousSession.blockStarting()
        model = previousModel
        session = previousSession
        return ModelSwitchResult(ModelSwitchStatus.BLOCKED, previousModel)
    }

    private fun createInitialSession(): RecognitionSession {
        // BlockedAsrEngine's start always returns false, so the session exists but can never start
        // recognition.
        val engine = if (processState.canCreateSession()) {
            engineFactory(initialModel)
        } else {
            BlockedAsrEngine
        }
        return createSession(engine, initialModel)
    }

    private fun createSession(
        engine: AsrEngine,
        model: AsrModel,
    ): RecognitionSession {
        // Registration comes first so that the start-gating callbacks and
        // attachProcessRegistration all refer to this one registration.
        val registration = processState.registerSession(model)
        val created = RecognitionSession(
            audioSource = audioSource,
            engine = engine,
            config = config,
            reviewClock = reviewClock,
            onUpdate = onUpdate,
            canStartEngine = { processState.canStart(registration) },
            beginStartAttempt = { startingSession -> processState.admitStart(startingSession, registration) },
            endStartAttempt = processState::releaseStart,
        )
        created.attachProcessRegistration(registration)
        return created
    }

    private object BlockedAsrEngine : AsrEngine {
        override fun start(
            config: AsrConfig,
            listener: (AsrEvent) -> Unit,
        ): Boolean = false

        override fun acceptPcm16(samples: ShortArray) = Unit

        override fun stop() = Unit
    }

    private data class ProbeResult(
        val ready: Boolean,
        val released: Boolean,
    )

    private companion object {
        /**
         * Converts the monotonic System.nanoTime into milliseconds for the default reviewClock.
         */
        const val NANOS_PER_MILLISECOND = 1_000_000L
        /**
         * One switch can spend up to four such 30-second waits: admitted sessions, current
         * session, target probe, and rollback probe.
         */
        const val RECOGNIZER_RELEASE_TIMEOUT_MS = 30_000L
    }
}
