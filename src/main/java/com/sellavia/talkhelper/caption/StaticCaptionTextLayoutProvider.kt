/*
 * Measures a caption line with the platform StaticLayout: it builds a paint from the line's
 * typeface and sp size, wraps the text centred at the given width, then reads back each wrapped
 * line, the line pitch and any leftover font padding into a CaptionTextLayout.
 */
package com.sellavia.talkhelper.caption

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.TypedValue

class StaticCaptionTextLayoutProvider(
    private val displayMetrics: DisplayMetrics,
    private val verticalPaddingPx: Int,
    private val typefaceFor: (CaptionLine) -> Typeface
) : CaptionTextLayoutProvider {

    override fun layout(line: CaptionLine, availableWidthPx: Int): CaptionTextLayout {
        val text = line.text
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = typefaceFor(line)
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                line.sizeSp,
                displayMetrics
            )
        }
        // Width is kept at least 1 px so a zero or negative width still builds a layout.
        val staticLayout = StaticLayout.Builder
            .obtain(text, 0, text.length, paint, availableWidthPx.coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .setIncludePad(true)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setUseLineSpacingFromFallbacks(true)
                }
            }
            .build()

        // At least index 0 is read so the list is never empty, as CaptionTextLayout requires; line
        // ends are clamped to the text length and a trailing \n, \r or \r\n is dropped.
        val wrappedLines = (0 until staticLayout.lineCount.coerceAtLeast(1)).map { index ->
            val start = staticLayout.getLineStart(index)
            val end = staticLayout.getLineEnd(index).coerceAtMost(text.length)
            text.substring(start, end)
                .removeSuffix("\n")
                .removeSuffix("\r")
        }
        // With one line the pitch is the font's descent minus ascent; otherwise it is the largest
        // gap between successive baselines, e.g. baselines 20, 45 and 68 give 25.
        val lineHeightPx = when {
            staticLayout.lineCount <= 1 -> paint.fontMetricsInt.let { metrics ->
                metrics.descent - metrics.ascent
            }

            else -> (1 until staticLayout.lineCount).maxOf { index ->
                staticLayout.getLineBaseline(index) - staticLayout.getLineBaseline(index - 1)
            }
        }.coerceAtLeast(1)
        // Layout height left over after the whole lines, e.g. from font padding.
        val extraFontPaddingPx =
            (staticLayout.height - staticLayout.lineCount.coerceAtLeast(1) * lineHeightPx).coerceAtLeast(0)
        // Adding the caller's padding, the leftover font padding and one pixel makes rowHeightPx
        // equal the layout height plus the caller's padding plus one, unless lines times pitch
        // already exceeds the layout height.
        return CaptionTextLayout(
            wrappedLines = wrappedLines,
            lineHeightPx = lineHeightPx,
            verticalPaddingPx = verticalPaddingPx + extraFontPaddingPx + 1
        )
    }
}
