/*
 * Tracks process-wide recognition admission: which ASR model is current, a generation that
 * advances on each successful switch, an exclusive switch gate, and the sessions admitted to run.
 * A switch runs beginSwitch, then optionally markSwitchSuccess, then finishSwitch with the same
 * token. Registrations from registerSession are checked against the current model and generation
 * by admitStart before a session joins the admitted set. blockStarts sets a block that nothing
 * here clears, and that also refuses new switches; stopAdmittedSessions then stops the admitted
 * sessions under one shared deadline.
 */
package com.sellavia.talkhelper.session

import com.sellavia.talkhelper.asr.AsrModel
import java.lang.ref.WeakReference

internal class RecognitionProcessState {
    private var activeSwitchId = 0L
    private var currentModel: AsrModel? = null
    private var modelGeneration = 0L
    private var nextSwitchId = 0L
    @Volatile
    private var startBlocked = false
    @Volatile
    private var switchInProgress = false
    /**
     * True once markSwitchSuccess has run inside the current switch; finishSwitch resets it.
     */
    private var switchResultPublished = false
    private val admittedSessions = mutableSetOf<RecognitionSession>()
    /**
     * Weak so registrations are not kept alive here; cleared entries are pruned on each
     * registerSession.
     */
    private val registrationRefs = mutableListOf<WeakReference<RecognitionSessionRegistration>>()

    // Unsynchronized read of the volatile flags.
    fun canStart(): Boolean = !startBlocked && !switchInProgress

    @Synchronized
    fun canStart(registration: RecognitionSessionRegistration): Boolean =
        canStart() && !registration.isStale && registration.model === currentModel && registration.generation == modelGeneration

    fun canCreateSession(): Boolean = !startBlocked

    val isPermanentlyBlocked: Boolean
        get() = startBlocked

    val isSwitchInProgress: Boolean
        get() = switchInProgress

    // Returns null when starts are blocked or another switch already holds the gate.
    @Synchronized
    fun beginSwitch(): RecognitionSwitchToken? {
        if (startBlocked || switchInProgress) return null
        switchInProgress = true
        // Ids start at 1, so 0 means no active switch, and a token from an earlier switch never
        // matches a later one.
        activeSwitchId = ++nextSwitchId
        return RecognitionSwitchToken(activeSwitchId)
    }

    // Only the owner of the active switch can end it.
    @Synchronized
    fun finishSwitch(token: RecognitionSwitchToken) {
        if (switchInProgress && token.id == activeSwitchId) {
            switchInProgress = false
            activeSwitchId = 0L
            switchResultPublished = false
        }
    }

    @Synchronized
    fun ownsSwitch(token: RecognitionSwitchToken): Boolean =
        switchInProgress && token.id == activeSwitchId

    // Returns false when the registration can no longer start a session.
    @Synchronized
    fun admitStart(session: RecognitionSession, registration: RecognitionSessionRegistration): Boolean {
        if (!canStart(registration)) return false
        admittedSessions += session
        return true
    }

    @Synchronized
    fun registerSession(model: AsrModel): RecognitionSessionRegistration {
        // The first model ever registered becomes current.
        if (currentModel == null) currentModel = model
        val registration = RecognitionSessionRegistration(model, modelGeneration).apply {
            // A registration is stale from birth when a switch has already published its result,
            // or when no switch runs and its model is not the current instance. Example: current
            // model A with no switch, registerSession(B) returns a stale registration. During a
            // switch that has not yet published, registrations for any model stay valid.
            if ((switchInProgress && switchResultPublished) || (!switchInProgress && currentModel !== model)) invalidate()
        }
        registrationRefs.removeAll { it.get() == null }
        registrationRefs += WeakReference(registration)
        return registration
    }

    // Publishes the new model; every registration except currentRegistration becomes stale.
    @Synchronized
    fun markSwitchSuccess(model: AsrModel, currentRegistration: RecognitionSessionRegistration) {
        currentModel = model
        // The new generation also rejects older registrations that the loop below cannot reach.
        modelGeneration++
        switchResultPublished = true
        registrationRefs.forEach { reference ->
            reference.get()?.takeIf { it !== currentRegistration }?.invalidate()
        }
        // Only the switching registration is revalidated, at the new generation, so it alone
        // passes canStart(registration) afterwards.
        currentRegistration.promote(modelGeneration)
        registrationRefs.clear()
        registrationRefs += WeakReference(currentRegistration)
    }

    @Synchronized
    fun releaseStart(session: RecognitionSession) {
        admittedSessions -= session
    }

    fun stopAdmittedSessions(timeoutMs: Long): Boolean {
        // Copied under the lock, then waited on outside it, so releaseStart can still run during
        // the wait.
        val sessions = synchronized(this) { admittedSessions.toList() }
        // A negative timeout is treated as zero.
        val deadline = System.nanoTime() + timeoutMs.coerceAtLeast(0L) * NANOS_PER_MILLISECOND
        return sessions.fold(true) { allStopped, session ->
            val remainingMs = (
                (deadline - System.nanoTime() + NANOS_PER_MILLISECOND - 1L) / NANOS_PER_MILLISECOND
                ).coerceAtLeast(0L)
            // stopAndWait comes before the && so that every session is asked to stop even after an
            // earlier one failed.
            session.stopAndWait(remainingMs) && allStopped
        }
    }

    @Synchronized
    fun blockStarts() {
        startBlocked = true
    }

    private companion object {
        const val NANOS_PER_MILLISECOND = 1_000_000L
    }
}
