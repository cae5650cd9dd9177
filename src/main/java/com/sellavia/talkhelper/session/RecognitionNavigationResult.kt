/*
 * Bundles a RecognitionUpdate with a TranscriptReviewOutcome as one value.
 */
package com.sellavia.talkhelper.session

import com.sellavia.talkhelper.transcript.TranscriptReviewOutcome

data class RecognitionNavigationResult(
    val update: RecognitionUpdate,
    val outcome: TranscriptReviewOutcome,
)
