/*
 * Final lines, in-progress provisional text and optional per-line kinds matched by index.
 */
package com.sellavia.talkhelper.transcript

data class TranscriptState(
    val lines: List<String>,
    val provisional: String,
    val lineKinds: List<TranscriptLineKind> = emptyList(),
) {
    /**
     * An index with no kind defaults to SPEECH, so every index does when lineKinds is empty.
     */
    fun kindAt(index: Int): TranscriptLineKind = lineKinds.getOrNull(index) ?: TranscriptLineKind.SPEECH
}
