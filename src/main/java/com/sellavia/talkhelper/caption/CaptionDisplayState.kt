/*
 * Turns a transcript into at most three caption lines whose size and opacity fall with distance
 * from the newest line. from takes the last lines, tags each as provisional, sound or final, and
 * scales its size from a positive baseline.
 */
package com.sellavia.talkhelper.caption

import com.sellavia.talkhelper.transcript.TranscriptLineKind
import com.sellavia.talkhelper.transcript.TranscriptState

data class CaptionDisplayState(
    val lines: List<CaptionLine>,
) {
    companion object {
        const val MAX_VISIBLE_LINES = 3
        const val BASELINE_SIZE_SP = 64f

        fun from(
            transcript: TranscriptState,
            baselineSizeSp: Float = BASELINE_SIZE_SP,
        ): CaptionDisplayState {
            require(baselineSizeSp > 0f) { "baselineSizeSp must be positive" }
            val startIndex = (transcript.lines.size - MAX_VISIBLE_LINES).coerceAtLeast(0)
            val visibleLines = transcript.lines.takeLast(MAX_VISIBLE_LINES)
            val newestIndex = visibleLines.lastIndex
            return CaptionDisplayState(
                visibleLines.mapIndexed { index, text ->
                    val age = newestIndex - index
                    val lineKind = transcript.kindAt(startIndex + index)
                    CaptionLine(
                        text = text,
                        kind = when {
                            // Only the newest line can be provisional, and only when its text
                            // equals a non-empty provisional string. Otherwise a sound line stays
                            // sound and the rest are final.
                            index == newestIndex && transcript.provisional.isNotEmpty() &&
                                text == transcript.provisional -> CaptionLineKind.PROVISIONAL
                            lineKind == TranscriptLineKind.SOUND -> CaptionLineKind.SOUND
                            else -> CaptionLineKind.FINAL
                        },
                        sizeSp = baselineSizeSp * sizeScale(age),
                        alpha = alpha(age),
                    )
                },
            )
        }

        /**
         * With the 64 sp baseline the newest line gets 64, the next 52.48 and the oldest 43.52.
         */
        private fun sizeScale(distanceFromNewest: Int): Float =
            when {
                distanceFromNewest <= 0 -> 1f
                distanceFromNewest == 1 -> 0.82f
                else -> 0.68f
            }

        /**
         * Opacity runs 1, then 0.82, then 0.66 for the line two or more places back.
         */
        private fun alpha(distanceFromNewest: Int): Float =
            when {
                distanceFromNewest <= 0 -> 1f
                distanceFromNewest == 1 -> 0.82f
                else -> 0.66f
            }
    }
}
