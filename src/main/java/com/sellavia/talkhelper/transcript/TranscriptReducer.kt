/*
 * Folds ASR events into a transcript. A partial replaces the provisional text. Finals and sound
 * labels are appended once each and clear the partial, while errors change nothing. Each accept
 * returns snapshot, which shows the newest visibleLineCount lines, with the partial counted as
 * newest. History is trimmed to historyLimit lines by dropping the oldest lines together with
 * their oldest dedup keys.
 */
package com.sellavia.talkhelper.transcript

import com.sellavia.talkhelper.asr.AsrEvent

/**
 * Owns in-process finals plus the provisional partial. Final identity is scoped to one capture and
 * rejects an exact transition replay.
 */
class TranscriptReducer(
    private val visibleLineCount: Int = 3,
    private val historyLimit: Int = 20
) {
    /**
     * The same text with the same audioEndMs, capture and kind counts as a replay, but a different
     * end time or capture yields a new line.
     */
    private data class FinalKey(
        val text: String,
        val audioEndMs: Long,
        val captureId: Long,
        val kind: TranscriptLineKind
    )

    private var nextLineId = 0L
    private val finalLines = mutableListOf<TranscriptLine>()
    private val committedFinalKeys = mutableSetOf<FinalKey>()
    private var provisional = ""

    fun accept(event: AsrEvent, captureId: Long = DEFAULT_CAPTURE_ID): TranscriptState {
        when (event) {
            is AsrEvent.Partial -> {
                provisional = event.text.trim()
            }
            is AsrEvent.Final -> {
                commitFinal(event.text, event.audioEndMs, captureId, TranscriptLineKind.SPEECH)
                provisional = ""
            }
            is AsrEvent.Sound -> {
                commitFinal(event.text, event.audioEndMs, captureId, TranscriptLineKind.SOUND)
                provisional = ""
            }
            is AsrEvent.Error -> Unit
        }
        return snapshot()
    }

    private fun commitFinal(text: String, audioEndMs: Long, captureId: Long, kind: TranscriptLineKind) {
        // Text that is blank after trimming appends nothing, though the caller still clears the
        // partial.
        text.trim().takeIf { it.isNotEmpty() }?.let {
            val key = FinalKey(it, audioEndMs, captureId, kind)
            if (committedFinalKeys.add(key)) {
                finalLines += TranscriptLine(id = nextLineId++, text = it, kind = kind)
            }
        }
        if (finalLines.size > historyLimit) {
            val excess = finalLines.size - historyLimit
            finalLines.subList(0, excess).clear()
            // The set keeps insertion order and gains one key per appended line, so first() is the
            // dropped line's key. Example: limit 20 and 21 lines gives excess 1; a later replay of
            // that final is accepted again.
            repeat(excess) { committedFinalKeys.remove(committedFinalKeys.first()) }
        }
    }

    fun snapshot(): TranscriptState {
        val currentPartial = provisional.takeIf { it.isNotEmpty() }
            ?.let { TranscriptLine(id = Long.MAX_VALUE, text = it) }
        // Example: three finals plus a partial with visibleLineCount 3 shows the last two finals
        // followed by the partial.
        val visibleLines = (finalLines + listOfNotNull(currentPartial)).takeLast(visibleLineCount)
        return TranscriptState(
            lines = visibleLines.map { it.text },
            provisional = provisional,
            lineKinds = visibleLines.map { it.kind }
        )
    }

    /** Memory-only unique finals in order. */
    fun finalHistory(): List<TranscriptLine> = finalLines.toList()

    fun previous(): String? = previousLine()?.text

    /**
     * Final line before the current one: the last final while a provisional partial is shown, otherwise
     * the final before the last one. Preserves kind/id.
     */
    fun previousLine(): TranscriptLine? {
        // With too few finals the index is out of range and the result is null, for example one
        // final and no partial gives index -1.
        return finalLines.getOrNull(
            if (provisional.isNotEmpty()) finalLines.lastIndex else finalLines.lastIndex - 1
        )
    }

    private companion object {
        const val DEFAULT_CAPTURE_ID = 0L
    }
}
