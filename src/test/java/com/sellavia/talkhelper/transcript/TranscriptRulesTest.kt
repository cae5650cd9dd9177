/*
 * Checks TranscriptReducer deduplication, history trimming and partial handling, and how
 * TranscriptReview holds its place when history shrinks.
 */
package com.sellavia.talkhelper.transcript

import com.sellavia.talkhelper.asr.AsrEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class TranscriptRulesTest {
    @Test
    fun reducerDropsReplaysAndTrimsHistoryWithTheirKeys() {
        val reducer = TranscriptReducer(historyLimit = 2)
        // The same final under the same capture id is kept once, but under another capture id it
        // counts as a new line.
        reducer.accept(AsrEvent.Final("一", 100), captureId = 1)
        reducer.accept(AsrEvent.Final("一", 100), captureId = 1)
        assertEquals(1, reducer.finalHistory().size)
        reducer.accept(AsrEvent.Final("一", 100), captureId = 2)
        reducer.accept(AsrEvent.Sound("[音乐]", 200), captureId = 2)
        assertEquals(listOf("一", "[音乐]"), reducer.finalHistory().map { it.text })
        // With historyLimit 2, capture 1's first line has already been trimmed along with its key,
        // so this replay is accepted again as the newest line.
        reducer.accept(AsrEvent.Final("一", 100), captureId = 1)
        assertEquals(listOf("[音乐]", "一"), reducer.finalHistory().map { it.text })
    }

    @Test
    fun snapshotCountsThePartialAsNewest() {
        val reducer = TranscriptReducer()
        listOf("一", "二", "三").forEachIndexed { i, text -> reducer.accept(AsrEvent.Final(text, i.toLong())) }
        // The partial counts as the newest line, so the snapshot shows the last two finals plus
        // it, and previous gives the final just before the partial.
        val state = reducer.accept(AsrEvent.Partial("四", 9))
        assertEquals(listOf("二", "三", "四"), state.lines)
        assertEquals("三", reducer.previous())
    }

    @Test
    fun reviewFallsBackToTheOldestLineWhenItsLineLeavesHistory() {
        val review = TranscriptReview { 0L }
        val history = (0L..2L).map { TranscriptLine(it, "$it") }
        // One step back with no provisional line lands on position 2. When only the last line
        // remains in history, the review is expected to show "2".
        review.previous(history, hasProvisional = false)
        assertEquals(2, review.current(history)!!.position)
        assertEquals("2", review.current(history.drop(2))!!.line.text)
    }
}
