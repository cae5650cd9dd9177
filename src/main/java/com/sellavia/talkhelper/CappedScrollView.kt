/*
 * Lets the ScrollView measure normally, then replaces only the height, and only when it exceeds
 * the activity's dp(320) conversion. Width is left unchanged.
 */
package com.sellavia.talkhelper

import android.widget.ScrollView

/** ScrollView whose measured height is capped at 320dp. */
internal class CappedScrollView(private val activity: MainActivity) : ScrollView(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Must run first, because measuredHeight and measuredWidth are only valid after it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val maxPx = activity.dp(320)
        if (measuredHeight > maxPx) setMeasuredDimension(measuredWidth, maxPx)
    }
}
