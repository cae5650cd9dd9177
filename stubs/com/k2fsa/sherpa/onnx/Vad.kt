/*
 * Stand-in for sherpa-onnx's Android library, used by the app under Robolectric. It loads no
 * model and computes plain results from the audio.
 *
 * The VAD cuts audio into windows of windowSize samples; a window is speech when its RMS is at
 * least threshold / 10. A segment opens after minSpeechDuration seconds of consecutive speech,
 * starting with those windows, and then takes every window until minSilenceDuration seconds of
 * consecutive non-speech or until it is maxSpeechDuration seconds long. Closed segments wait in
 * a queue for front and pop.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

data class SileroVadModelConfig(
    val model: String = "",
    val threshold: Float = 0.5f,
    val minSilenceDuration: Float = 0.25f,
    val minSpeechDuration: Float = 0.25f,
    val windowSize: Int = 512,
    val maxSpeechDuration: Float = 5.0f,
)

data class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    val sampleRate: Int = 16000,
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

class SpeechSegment(val samples: FloatArray)

class Vad(
    assetManager: AssetManager? = null,
    config: VadModelConfig,
) {
    private val silero = config.sileroVadModelConfig
    private val windowSize = silero.windowSize
    private val speechRms = silero.threshold / 10.0
    private val minSpeechSamples = silero.minSpeechDuration * config.sampleRate
    private val minSilenceSamples = silero.minSilenceDuration * config.sampleRate
    private val maxSpeechSamples = silero.maxSpeechDuration * config.sampleRate

    private var leftover = FloatArray(0)
    // Consecutive speech windows seen while no segment is open.
    private val pendingSpeech = ArrayList<FloatArray>()
    private var pendingSpeechSamples = 0
    // The open segment's windows, or null while none is open.
    private var openSegment: ArrayList<FloatArray>? = null
    private var openSamples = 0
    private var silenceSamples = 0
    private val closed = ArrayDeque<SpeechSegment>()

    init {
        require(windowSize > 0) { "windowSize must be positive" }
        checkModelFile(assetManager, silero.model)
    }

    fun acceptWaveform(samples: FloatArray) {
        val buffer = leftover + samples
        var start = 0
        while (start + windowSize <= buffer.size) {
            acceptWindow(buffer.copyOfRange(start, start + windowSize))
            start += windowSize
        }
        leftover = buffer.copyOfRange(start, buffer.size)
    }

    fun isSpeechDetected(): Boolean = openSegment != null

    fun empty(): Boolean = closed.isEmpty()

    fun front(): SpeechSegment = closed.first()

    fun pop() {
        closed.removeFirst()
    }

    fun flush() {
        closeSegment()
    }

    fun reset() {
        leftover = FloatArray(0)
        pendingSpeech.clear()
        pendingSpeechSamples = 0
        openSegment = null
        openSamples = 0
        silenceSamples = 0
        closed.clear()
    }

    fun release() {
        reset()
    }

    private fun acceptWindow(window: FloatArray) {
        var sumSquares = 0.0
        for (sample in window) sumSquares += sample.toDouble() * sample
        val speech = sqrt(sumSquares / window.size) >= speechRms

        val segment = openSegment
        if (segment == null) {
            if (!speech) {
                pendingSpeech.clear()
                pendingSpeechSamples = 0
                return
            }
            pendingSpeech.add(window)
            pendingSpeechSamples += window.size
            if (pendingSpeechSamples < minSpeechSamples) return
            openSegment = ArrayList(pendingSpeech)
            openSamples = pendingSpeechSamples
            silenceSamples = 0
            pendingSpeech.clear()
            pendingSpeechSamples = 0
        } else {
            segment.add(window)
            openSamples += window.size
            silenceSamples = if (speech) 0 else silenceSamples + window.size
        }
        if ((!speech && silenceSamples >= minSilenceSamples) || openSamples >= maxSpeechSamples) {
            closeSegment()
        }
    }

    private fun closeSegment() {
        val segment = openSegment ?: return
        val samples = FloatArray(openSamples)
        var offset = 0
        for (window in segment) {
            window.copyInto(samples, offset)
            offset += window.size
        }
        closed.addLast(SpeechSegment(samples))
        openSegment = null
        openSamples = 0
        silenceSamples = 0
    }
}
