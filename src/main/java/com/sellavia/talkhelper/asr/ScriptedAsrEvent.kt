/*
 * Pairs an AsrEvent with a delay given in milliseconds.
 */
package com.sellavia.talkhelper.asr

data class ScriptedAsrEvent(
    val delayMs: Long,
    val event: AsrEvent,
)
