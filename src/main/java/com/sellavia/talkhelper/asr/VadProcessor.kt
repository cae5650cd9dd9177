/*
 * Audio-segmentation contract the coordinator feeds, polls, drains, flushes, resets and releases.
 */
package com.sellavia.talkhelper.asr

internal interface VadProcessor {
    fun acceptWaveform(samples: FloatArray)
    fun drainSegments(): List<VadSpeechSegment>
    fun isSpeechDetected(): Boolean
    fun flush()
    fun reset()
    fun release()
}
