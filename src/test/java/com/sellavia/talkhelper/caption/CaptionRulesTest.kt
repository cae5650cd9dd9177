/*
 * Checks caption layout with a provider that wraps at each "|" into 10 px lines. The tests cover
 * trimming text to a height and fitting several captions into a box. They also cover the render
 * state, which waits until both lines and size are set, and turning a transcript into the last
 * three display lines.
 */
package com.sellavia.talkhelper.caption

import com.sellavia.talkhelper.transcript.TranscriptLineKind
import com.sellavia.talkhelper.transcript.TranscriptState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class CaptionRulesTest {
    // Each "|" in a caption's text is a wrap point, every wrapped line is 10 px high.
    private val provider = object : CaptionTextLayoutProvider {
        override fun layout(line: CaptionLine, availableWidthPx: Int) =
            CaptionTextLayout(line.text.split("|"), lineHeightPx = 10, verticalPaddingPx = 0)
    }

    private fun line(text: String, sizeSp: Float = 64f) = CaptionLine(text, CaptionLineKind.FINAL, sizeSp, 1f)

    @Test
    fun textLayoutTrimsFromTheTopAndKeepsTheLastLine() {
        // Each line is 20 px plus 4 px of padding. 64 fits three lines and 50 fits two (44); 23
        // fits none, since one line needs 24, yet a height of 10 still keeps the last line.
        val layout = CaptionTextLayout(listOf("a", "b", "c"), lineHeightPx = 20, verticalPaddingPx = 4)
        assertEquals("a\nb\nc", layout.textForHeight(64))
        assertEquals("b\nc", layout.textForHeight(50))
        assertEquals(0, layout.completeLineCountForHeight(23))
        assertEquals("c", layout.textForHeight(10))
    }

    @Test
    fun calculatorGivesTheNewestLineItsRoomThenTrimsOrDropsOlderOnes() {
        val lines = listOf(line("a1|a2|a3"), line("b1|b2"), line("c1|c2"))
        // With 35 px the newest caption takes 20, the middle one is cut to its last line (10), and
        // the oldest is dropped.
        val laidOut = CaptionLayoutCalculator.layout(lines, availableWidthPx = 100, availableHeightPx = 35, provider = provider)
        assertEquals(listOf("b2", "c1\nc2"), laidOut.map { it.text })
        // 49.92 is 0.78 × 64 and 39.68 is 0.62 × 64, sizes set by position counting back from the
        // newest.
        assertEquals(49.92f, laidOut[0].line.sizeSp, 0.01f)
        val roomy = CaptionLayoutCalculator.layout(lines, 100, 100, provider)
        assertArrayEquals(floatArrayOf(39.68f, 49.92f, 64f), roomy.map { it.line.sizeSp }.toFloatArray(), 0.01f)
        // A newest caption taller than the box keeps its last two lines, and the older caption is
        // dropped.
        val overflowing = CaptionLayoutCalculator.layout(listOf(line("b"), line("c1|c2|c3|c4")), 100, 25, provider)
        assertEquals(listOf("c3\nc4"), overflowing.map { it.text })
    }

    @Test
    fun renderStateLaysOutOnceLinesAndSizeAreBothSetInEitherOrder() {
        val state = CaptionRenderState(provider)
        val lines = mutableListOf(line("一"))
        // Lines alone give no layout, and lines added to the list afterwards do not show.
        assertEquals(emptyList<CaptionLayoutLine>(), state.setLines(lines))
        lines += line("二")
        assertEquals(listOf("一"), state.setContainerSize(100, 50).map { it.text })
        // A height of 0 gives an empty layout.
        assertEquals(emptyList<CaptionLayoutLine>(), state.setContainerSize(100, 0))
    }

    @Test
    fun displayStateKeepsTheLastThreeLinesWithTheirKindsSizesAndOpacity() {
        // The last three lines show as sound, final and provisional.
        val transcript = TranscriptState(
            lines = listOf("一", "[音乐]", "二", "三"),
            provisional = "三",
            lineKinds = listOf(TranscriptLineKind.SPEECH, TranscriptLineKind.SOUND, TranscriptLineKind.SPEECH),
        )
        val shown = CaptionDisplayState.from(transcript).lines
        assertEquals(listOf(CaptionLineKind.SOUND, CaptionLineKind.FINAL, CaptionLineKind.PROVISIONAL), shown.map { it.kind })
        // 43.52 is 0.68 × 64 and 52.48 is 0.82 × 64, while opacity rises 0.66, 0.82, 1 toward the
        // newest line.
        assertArrayEquals(floatArrayOf(43.52f, 52.48f, 64f), shown.map { it.sizeSp }.toFloatArray(), 0.01f)
        assertArrayEquals(floatArrayOf(0.66f, 0.82f, 1f), shown.map { it.alpha }.toFloatArray(), 0f)
    }
}
