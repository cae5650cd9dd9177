/*
 * Lifecycle of a speech recognizer: start it with a config and an event listener, feed it 16-bit
 * PCM samples, then stop it and optionally wait for shutdown.
 */
package com.sellavia.talkhelper.asr

interface AsrEngine {
    fun start(config: AsrConfig, listener: (AsrEvent) -> Unit): Boolean

    fun acceptPcm16(samples: ShortArray)

    fun stop()

    /**
     * Waits until the engine has stopped after [stop].
     * The default implementation returns true immediately.
     */
    fun awaitStopped(timeoutMs: Long): Boolean = true
}
