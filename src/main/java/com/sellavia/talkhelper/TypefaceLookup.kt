/*
 * Adapts the activity into a plain function from CaptionLine to Typeface, so code expecting such a
 * function can take the activity's lookup.
 */
package com.sellavia.talkhelper

import android.graphics.Typeface
import com.sellavia.talkhelper.caption.CaptionLine

/** Typeface lookup for caption lines, delegating to [MainActivity.typefaceFor]. */
internal class TypefaceLookup(private val activity: MainActivity) : (CaptionLine) -> Typeface {
    override fun invoke(line: CaptionLine): Typeface = activity.typefaceFor(line)
}
