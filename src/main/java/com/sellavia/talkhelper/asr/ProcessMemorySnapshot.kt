/*
 * Holds optional memory figures and formats them as space-separated key=value log fields, writing
 * unavailable for each null.
 */
package com.sellavia.talkhelper.asr

data class ProcessMemorySnapshot(
    val vmPeakKb: Long?,
    val vmSizeKb: Long?,
    val largestFreeGapBytes: Long?,
) {
    fun asLogFields(): String =
        "vmPeakKb=${vmPeakKb ?: "unavailable"} " +
            "vmSizeKb=${vmSizeKb ?: "unavailable"} " +
            "largestFreeGapBytes=${largestFreeGapBytes ?: "unavailable"}"
}
