/*
 * Ties a session to a model and generation; invalidate makes it stale, and promote makes it valid
 * again under a new generation.
 */
package com.sellavia.talkhelper.session

import com.sellavia.talkhelper.asr.AsrModel

internal class RecognitionSessionRegistration(
    val model: AsrModel,
    @Volatile var generation: Long
) {
    @Volatile
    private var stale = false
    val isStale: Boolean
        get() = stale

    fun invalidate() {
        stale = true
    }

    fun promote(newGeneration: Long) {
        generation = newGeneration
        stale = false
    }
}
