package com.sellavia.talkhelper.asr

/** A single sound classification label and its score. */
data class SoundTag(
    val label: String,
    val probability: Float
)
