/*
 * Moves a review cursor backward and forward through the caller's transcript lines. The cursor is
 * kept by line id, not index, so it survives lines being added or removed. Every public method
 * first reconciles the cursor with the history passed in. Review ends when stepping forward past
 * the newest line, when the history is empty, or after TIMEOUT_MS without navigation.
 */
package com.sellavia.talkhelper.transcript

class TranscriptReview(
    private val nowMs: () -> Long = { System.nanoTime() / NANOS_PER_MILLISECOND },
) {
    // Id of the line under review; null means not reviewing.
    private var currentLineId: Long? = null
    // Monotonic milliseconds of the last navigation, from which the timeout is measured.
    private var lastNavigationAtMs: Long? = null
    // Highest line id when review began; later lines with larger ids count as newer speech.
    private var reviewStartFinalId: Long? = null

    fun previous(history: List<TranscriptLine>, hasProvisional: Boolean): TranscriptReviewResult {
        syncHistory(history)
        if (history.isEmpty()) return TranscriptReviewResult(null, TranscriptReviewOutcome.NO_PREVIOUS)

        val currentIndex = currentIndex(history)
        if (currentIndex == null) {
            // Without a provisional line, the newest line is skipped. For example, three lines
            // give index 1, shown as position 2 of 3, while a single line gives -1 and
            // NO_PREVIOUS.
            val targetIndex = if (hasProvisional) history.lastIndex else history.lastIndex - 1
            if (targetIndex < 0) {
                return TranscriptReviewResult(null, TranscriptReviewOutcome.NO_PREVIOUS)
            }
            reviewStartFinalId = history.maxOfOrNull { it.id }
            currentLineId = history[targetIndex].id
            touchNavigation()
            return TranscriptReviewResult(state(history), TranscriptReviewOutcome.MOVED)
        }

        // Trying to step back at the oldest line still restarts the timeout.
        touchNavigation()
        if (currentIndex == 0) {
            return TranscriptReviewResult(state(history), TranscriptReviewOutcome.AT_OLDEST)
        }
        currentLineId = history[currentIndex - 1].id
        return TranscriptReviewResult(state(history), TranscriptReviewOutcome.MOVED)
    }

    fun next(history: List<TranscriptLine>): TranscriptReviewResult {
        syncHistory(history)
        val currentIndex = currentIndex(history) ?: return TranscriptReviewResult(null, TranscriptReviewOutcome.NO_PREVIOUS)
        // Stepping forward from the newest line leaves review and clears all cursor state.
        if (currentIndex == history.lastIndex) {
            currentLineId = null
            lastNavigationAtMs = null
            reviewStartFinalId = null
            return TranscriptReviewResult(null, TranscriptReviewOutcome.RETURNED_TO_LIVE)
        }
        currentLineId = history[currentIndex + 1].id
        touchNavigation()
        return TranscriptReviewResult(state(history), TranscriptReviewOutcome.MOVED)
    }

    fun current(history: List<TranscriptLine>): TranscriptReviewState? {
        syncHistory(history)
        return state(history)
    }

    fun expireIfNeeded(history: List<TranscriptLine>): TranscriptReviewResult? {
        syncHistory(history)
        if (currentLineId == null) return null
        val last = lastNavigationAtMs ?: return null
        // For example, with navigation at 1,000 ms, review expires from 31,000 ms on.
        if (nowMs() - last < TIMEOUT_MS) return null
        currentLineId = null
        lastNavigationAtMs = null
        reviewStartFinalId = null
        return TranscriptReviewResult(null, TranscriptReviewOutcome.EXPIRED)
    }

    fun timeoutRemainingMs(history: List<TranscriptLine>): Long? {
        syncHistory(history)
        if (currentLineId == null) return null
        val last = lastNavigationAtMs ?: return null
        // Clamped so an overdue review reports 0 until expireIfNeeded clears it.
        return (TIMEOUT_MS - (nowMs() - last)).coerceAtLeast(0L)
    }

    private fun syncHistory(history: List<TranscriptLine>) {
        if (history.isEmpty()) {
            currentLineId = null
            lastNavigationAtMs = null
            reviewStartFinalId = null
            return
        }
        // If the reviewed line has left the history, the cursor falls back to the oldest line
        // rather than ending review.
        if (currentLineId != null && currentIndex(history) == null) {
            currentLineId = history.first().id
        }
    }

    private fun currentIndex(history: List<TranscriptLine>): Int? {
        val targetId = currentLineId ?: return null
        return history.indexOfFirst { it.id == targetId }.takeIf { it >= 0 }
    }

    private fun state(history: List<TranscriptLine>): TranscriptReviewState? {
        val index = currentIndex(history) ?: return null
        // hasNewerSpeech is false when no start id is recorded, since no id exceeds
        // Long.MAX_VALUE.
        return TranscriptReviewState(
            line = history[index],
            position = index + 1,
            total = history.size,
            hasNewerSpeech = history.withIndex().any { it.index > index && it.value.id > (reviewStartFinalId ?: Long.MAX_VALUE) },
        )
    }

    private fun touchNavigation() {
        lastNavigationAtMs = nowMs()
    }

    companion object {
        private const val NANOS_PER_MILLISECOND = 1_000_000L
        const val TIMEOUT_MS = 30_000L
    }
}
