/*
 * Keeps the latest caption lines and container size and recomputes the layout whenever either
 * changes, so they can be set in any order. Until lines are present and both dimensions are
 * positive, each call returns an empty list.
 */
package com.sellavia.talkhelper.caption

class CaptionRenderState(
    private val provider: CaptionTextLayoutProvider,
) {
    private var currentLines: List<CaptionLine> = emptyList()
    private var availableWidthPx = 0
    private var availableHeightPx = 0

    fun setLines(lines: List<CaptionLine>): List<CaptionLayoutLine> {
        // toList stores a separate copy, so later edits to a caller's mutable list do not change
        // the lines used by relayout.
        currentLines = lines.toList()
        return relayout()
    }

    fun setContainerSize(
        widthPx: Int,
        heightPx: Int,
    ): List<CaptionLayoutLine> {
        availableWidthPx = widthPx
        availableHeightPx = heightPx
        return relayout()
    }

    private fun relayout(): List<CaptionLayoutLine> =
        if (currentLines.isEmpty() || availableWidthPx <= 0 || availableHeightPx <= 0) {
            emptyList()
        } else {
            CaptionLayoutCalculator.layout(
                lines = currentLines,
                availableWidthPx = availableWidthPx,
                availableHeightPx = availableHeightPx,
                provider = provider,
            )
        }
}
