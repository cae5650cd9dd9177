/*
 * One transcript entry: numeric id, text, and kind, which defaults to speech.
 */
package com.sellavia.talkhelper.transcript

data class TranscriptLine(
    val id: Long,
    val text: String,
    val kind: TranscriptLineKind = TranscriptLineKind.SPEECH
)
