/*
 * Kinds of result that navigation or an expiry check reports.
 */
package com.sellavia.talkhelper.transcript

enum class TranscriptReviewOutcome {
    MOVED,
    AT_OLDEST,
    NO_PREVIOUS,
    RETURNED_TO_LIVE,
    EXPIRED,
}
