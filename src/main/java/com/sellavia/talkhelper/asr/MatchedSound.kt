/*
 * Holds one sound match as a key, a caption and a probability.
 */
package com.sellavia.talkhelper.asr

data class MatchedSound(
    val key: String,
    val caption: String,
    val probability: Float,
)
