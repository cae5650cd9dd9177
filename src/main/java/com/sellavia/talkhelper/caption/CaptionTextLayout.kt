/*
 * Holds a caption's already wrapped lines with their line height and padding, and trims text from
 * the top so it fits a given pixel height; construction rejects an empty line list, a non-positive
 * line height and negative padding.
 */
package com.sellavia.talkhelper.caption

import kotlin.collections.takeLast

data class CaptionTextLayout(
    val wrappedLines: List<String>,
    val lineHeightPx: Int,
    val verticalPaddingPx: Int
) {
    init {
        require(wrappedLines.isNotEmpty()) { "wrappedLines must not be empty" }
        require(lineHeightPx > 0) { "lineHeightPx must be positive" }
        require(verticalPaddingPx >= 0) { "verticalPaddingPx must not be negative" }
    }

    val rowHeightPx: Int
        get() = wrappedLines.size * lineHeightPx + verticalPaddingPx

    /**
     * Example: padding 4, line height 20, three lines and height 50 give (50 - 4) / 20 = 2; any
     * height below 24 gives 0.
     */
    fun completeLineCountForHeight(availableHeightPx: Int): Int =
        if (availableHeightPx < verticalPaddingPx + lineHeightPx) {
            0
        } else {
            ((availableHeightPx - verticalPaddingPx) / lineHeightPx)
                .coerceAtMost(wrappedLines.size)
        }

    fun textForHeight(availableHeightPx: Int): String {
        if (availableHeightPx >= rowHeightPx) {
            return wrappedLines.joinToString(separator = "\n")
        }
        // Keeps at least one line, the last, even when no whole line fits.
        val availableLineCount = completeLineCountForHeight(availableHeightPx)
            .coerceAtLeast(1)
            .coerceAtMost(wrappedLines.size)
        return wrappedLines
            .takeLast(availableLineCount)
            .joinToString(separator = "\n")
    }
}
