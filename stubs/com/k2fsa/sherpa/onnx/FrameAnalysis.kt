/*
 * Stand-in for sherpa-onnx's Android library, used by the app under Robolectric. It loads no
 * model and computes plain results from the audio.
 *
 * Shared helpers: opening the files a config names, and cutting audio into 100 ms frames that
 * are each marked loud or quiet and given a pitch bucket.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal const val LOUD_FRAME_RMS = 0.02
internal const val FRAME_SECONDS = 0.1

/** One 100 ms frame: whether its RMS reaches LOUD_FRAME_RMS, and its pitch bucket. */
internal class Frame(val loud: Boolean, val bucket: Int)

/**
 * Opens [path] from [assetManager] when one is given, else from the file system. A missing file
 * throws the IOException, as a failed model load does.
 */
internal fun openModelFile(assetManager: AssetManager?, path: String): InputStream {
    require(path.isNotEmpty()) { "No file path given" }
    return assetManager?.open(path) ?: FileInputStream(path)
}

internal fun checkModelFile(assetManager: AssetManager?, path: String) {
    openModelFile(assetManager, path).close()
}

internal fun readModelLines(assetManager: AssetManager?, path: String): List<String> =
    openModelFile(assetManager, path).bufferedReader(Charsets.UTF_8).use { it.readLines() }

/**
 * Splits [samples] into whole frames of sampleRate / 10 samples; a trailing partial frame is
 * dropped. Pitch is zero crossings / (2 * 0.1 s), and the bucket is round(pitch / 100) - 1.
 */
internal fun analyzeFrames(samples: FloatArray, sampleRate: Int): List<Frame> {
    val frameSize = sampleRate / 10
    if (frameSize <= 0) return emptyList()
    val frames = ArrayList<Frame>(samples.size / frameSize)
    var start = 0
    while (start + frameSize <= samples.size) {
        var sumSquares = 0.0
        var crossings = 0
        for (i in start until start + frameSize) {
            val value = samples[i].toDouble()
            sumSquares += value * value
            if (i > start && (samples[i - 1] < 0f) != (samples[i] < 0f)) crossings++
        }
        val rms = sqrt(sumSquares / frameSize)
        val pitch = crossings / (2 * FRAME_SECONDS)
        frames.add(Frame(loud = rms >= LOUD_FRAME_RMS, bucket = (pitch / 100).roundToInt() - 1))
        start += frameSize
    }
    return frames
}
