/*
 * Turns a caption line and an available pixel width into a wrapped text layout.
 */
package com.sellavia.talkhelper.caption

interface CaptionTextLayoutProvider {
    fun layout(line: CaptionLine, availableWidthPx: Int): CaptionTextLayout
}
