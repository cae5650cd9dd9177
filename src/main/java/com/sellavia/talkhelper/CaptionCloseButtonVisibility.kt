/*
 * Shows the caption close button only when on battery and not on a TV.
 */
package com.sellavia.talkhelper

internal object CaptionCloseButtonVisibility {
    fun shouldShow(onBattery: Boolean, isTv: Boolean): Boolean = onBattery && !isTv
}
