/*
 * Reviewed line with its one-based position, the line count and a newer-speech flag.
 */
package com.sellavia.talkhelper.transcript

data class TranscriptReviewState(
    val line: TranscriptLine,
    val position: Int,
    val total: Int,
    val hasNewerSpeech: Boolean,
)
