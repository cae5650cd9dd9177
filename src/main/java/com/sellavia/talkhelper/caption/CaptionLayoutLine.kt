/*
 * Pairs a caption line with the text that fits its allotted height.
 */
package com.sellavia.talkhelper.caption

data class CaptionLayoutLine(
    val line: CaptionLine,
    val text: String,
)
