/*
 * Events sent to an AsrEngine listener. Partial, final and sound events carry text plus an audio
 * end time in milliseconds, and an error is recoverable unless stated otherwise.
 */
package com.sellavia.talkhelper.asr

sealed interface AsrEvent {
    data class Partial(val text: String, val audioEndMs: Long) : AsrEvent
    data class Final(val text: String, val audioEndMs: Long) : AsrEvent
    data class Sound(val text: String, val audioEndMs: Long) : AsrEvent
    data class Error(
        val message: String,
        val recoverable: Boolean = true
    ) : AsrEvent
}
