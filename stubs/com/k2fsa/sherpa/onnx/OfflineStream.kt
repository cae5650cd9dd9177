/*
 * Stand-in for sherpa-onnx's Android library, used by the app under Robolectric. It loads no
 * model and computes plain results from the audio.
 *
 * A stream collects the samples given to acceptWaveform, keeping the last sample rate, for an
 * OfflineRecognizer or AudioTagging to read.
 */
package com.k2fsa.sherpa.onnx

class OfflineStream internal constructor() {
    internal var samples = FloatArray(0)
        private set
    internal var sampleRate = 0
        private set
    internal var resultText = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples = this.samples + samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}
