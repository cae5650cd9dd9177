/*
 * Recognizer settings, defaulting to 16,000 Hz sampling and the zh-CN language tag.
 */
package com.sellavia.talkhelper.asr

data class AsrConfig(
    val sampleRateHz: Int = 16_000,
    val languageTag: String = "zh-CN"
)
