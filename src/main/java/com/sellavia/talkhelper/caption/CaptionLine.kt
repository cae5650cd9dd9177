/*
 * One caption row's text, kind, font size in sp and opacity.
 */
package com.sellavia.talkhelper.caption

data class CaptionLine(
    val text: String,
    val kind: CaptionLineKind,
    val sizeSp: Float,
    val alpha: Float,
)
