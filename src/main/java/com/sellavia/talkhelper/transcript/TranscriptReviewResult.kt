/*
 * Pairs an outcome with the review state after it, or null when not reviewing.
 */
package com.sellavia.talkhelper.transcript

data class TranscriptReviewResult(
    val state: TranscriptReviewState?,
    val outcome: TranscriptReviewOutcome,
)
