/*
 * Wraps a sherpa-onnx AudioTagging instance as a SoundTagger, feeding each sample buffer into a
 * fresh stream at the fixed sample rate and mapping every computed event to a SoundTag.
 */
package com.sellavia.talkhelper.asr

import com.k2fsa.sherpa.onnx.AudioTagging

internal class NativeSoundTagger(
    private val tagger: AudioTagging,
    private val sampleRateHz: Int,
) : SoundTagger {
    override fun tag(samples: FloatArray): List<SoundTag> {
        // An empty buffer returns no tags and creates no stream.
        if (samples.isEmpty()) return emptyList()
        val stream = tagger.createStream()
        try {
            stream.acceptWaveform(samples, sampleRateHz)
            return tagger.compute(stream).map { event ->
                SoundTag(event.name, event.prob)
            }
        } finally {
            // The stream is released even when compute throws, so no stream is left open.
            stream.release()
        }
    }

    override fun release() {
        tagger.release()
    }
}
