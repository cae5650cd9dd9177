/*
 * Fits caption lines into a pixel box, filling it from the newest line upward. layout caps older
 * sizes against the newest, measures each line at the full width, then walks from newest to oldest
 * and subtracts each line's height. The newest line is given the whole remaining height, while
 * older lines are trimmed to whole text lines or dropped. The result comes back oldest first.
 */
package com.sellavia.talkhelper.caption

object CaptionLayoutCalculator {
    const val OLDER_SIZE_RATIO = 0.62f
    const val SECOND_NEWEST_SIZE_RATIO = 0.78f

    fun layout(
        lines: List<CaptionLine>,
        availableWidthPx: Int,
        availableHeightPx: Int,
        provider: CaptionTextLayoutProvider,
    ): List<CaptionLayoutLine> {
        if (lines.isEmpty() || availableWidthPx <= 0 || availableHeightPx <= 0) return emptyList()

        val cappedLines = applyOlderSizeCaps(lines)
        val measuredLines = cappedLines.map { line ->
            MeasuredLine(line, provider.layout(line, availableWidthPx))
        }

        var remainingHeight = availableHeightPx
        val visible = mutableListOf<CaptionLayoutLine>()
        // Walking from the last index lets the newest line claim space before any older one.
        for (index in measuredLines.indices.reversed()) {
            val item = measuredLines[index]
            val naturalHeight = item.layout.rowHeightPx
            val isNewestLine = index == measuredLines.lastIndex
            val mustTrim = !isNewestLine && naturalHeight > remainingHeight
            // If not even one complete text line of an older entry fits, that entry and all older
            // ones are dropped.
            if (mustTrim && item.layout.completeLineCountForHeight(remainingHeight) == 0) {
                break
            }
            // The newest line is offered all remaining height even when it needs less, and a
            // trimmed older line gets exactly what is left.
            val renderedHeight = if (isNewestLine || mustTrim) remainingHeight else naturalHeight
            visible += CaptionLayoutLine(
                line = item.line,
                text = item.layout.textForHeight(renderedHeight),
            )
            val visibleConsumedHeight = if (naturalHeight <= renderedHeight) naturalHeight else {
                // An overflowing newest line ends the layout; a trimmed older line
                // only takes up the height of its complete lines.
                if (isNewestLine) break
                val completeLines = item.layout.completeLineCountForHeight(renderedHeight)
                item.layout.verticalPaddingPx +
                    (completeLines * item.layout.lineHeightPx)
            }
            remainingHeight -= visibleConsumedHeight
            // Once the height is used up, no older line can be shown.
            if (remainingHeight <= 0) break
        }
        // visible was filled newest first, so the reversed view restores oldest-first order.
        return visible.asReversed()
    }

    private fun applyOlderSizeCaps(lines: List<CaptionLine>): List<CaptionLine> {
        // The early return for an empty list keeps last() from throwing here.
        val newestBaseSize = lines.last().sizeSp
        return lines.mapIndexed { index, line ->
            val distanceFromNewest = lines.lastIndex - index
            val maxSizeSp = when {
                distanceFromNewest <= 0 -> newestBaseSize
                // With a 64 sp newest line, the second newest is capped at 49.92 and older lines
                // at 39.68. minOf keeps any line that is already smaller.
                distanceFromNewest == 1 -> newestBaseSize * SECOND_NEWEST_SIZE_RATIO
                else -> newestBaseSize * OLDER_SIZE_RATIO
            }
            line.copy(sizeSp = minOf(line.sizeSp, maxSizeSp))
        }
    }

    private data class MeasuredLine(
        val line: CaptionLine,
        val layout: CaptionTextLayout,
    )
}
