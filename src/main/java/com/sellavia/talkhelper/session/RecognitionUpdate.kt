package com.sellavia.talkhelper.session

import com.sellavia.talkhelper.transcript.TranscriptReviewState
import com.sellavia.talkhelper.transcript.TranscriptState

/**
 * One immutable recognition snapshot. A unique [sequence] keeps otherwise identical semantic states
 * distinguishable.
 */
data class RecognitionUpdate(
    val state: RecognitionState,
    val transcript: TranscriptState,
    val failure: RecognitionFailure? = null,
    val review: TranscriptReviewState? = null,
    val sequence: Long = 0L
)
