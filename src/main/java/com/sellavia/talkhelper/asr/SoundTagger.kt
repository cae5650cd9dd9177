package com.sellavia.talkhelper.asr

import kotlin.math.sqrt

/**
 * createNativeSoundTagger rejects any other sample rate.
 */
const val SOUND_TAG_SAMPLE_RATE_HZ = 16_000

/** Default length of the audio window used for sound tagging. */
const val DEFAULT_SOUND_WINDOW_MS = 1_500L

/** Default RMS floor below which audio is treated as too quiet to tag. */
const val DEFAULT_SOUND_MIN_RMS = 0.02f

const val SOUND_REPEAT_SUPPRESSION_MS = 10_000L

interface SoundTagger {
    fun tag(samples: FloatArray): List<SoundTag>

    fun release()
}

/**
 * RMS gate; for example, samples 0.1 and -0.1 give an RMS of 0.1, which passes the 0.02 default.
 */
fun hasSoundLoudness(samples: FloatArray, minimumRms: Float = DEFAULT_SOUND_MIN_RMS): Boolean {
    // Returning early avoids dividing by zero.
    if (samples.isEmpty()) return false
    var sumSquares = 0.0
    for (sample in samples) {
        val value = sample.toDouble()
        sumSquares += value * value
    }
    return sqrt(sumSquares / samples.size) >= minimumRms
}
