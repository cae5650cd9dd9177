/*
 * Marks a caption line as final, still provisional, or a sound line.
 */
package com.sellavia.talkhelper.caption

enum class CaptionLineKind { FINAL, PROVISIONAL, SOUND }
