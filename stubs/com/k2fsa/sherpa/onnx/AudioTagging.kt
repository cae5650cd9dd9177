/*
 * Stand-in for sherpa-onnx's Android library, used by the app under Robolectric. It loads no
 * model and computes plain results from the audio.
 *
 * The tagger reads the labels CSV (header, then index,mid,display_name). compute gives, for each
 * label whose index is the pitch bucket of some loud frames, the share of all frames in that
 * bucket as prob, highest first and at most topK.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class AudioTaggingModelConfig(
    val ced: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
)

data class AudioTaggingConfig(
    val model: AudioTaggingModelConfig = AudioTaggingModelConfig(),
    val labels: String = "",
    val topK: Int = 5,
)

data class AudioEvent(
    val name: String,
    val prob: Float,
)

class AudioTagging(
    assetManager: AssetManager? = null,
    private val config: AudioTaggingConfig,
) {
    private val labels: Map<Int, String>

    init {
        checkModelFile(assetManager, config.model.ced)
        labels = readModelLines(assetManager, config.labels).drop(1).mapNotNull { line ->
            val parts = line.split(',', limit = 3)
            val index = parts.first().trim().toIntOrNull()
            if (parts.size < 3 || index == null) null else index to parts[2].trim().trim('"')
        }.toMap()
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun compute(stream: OfflineStream): Array<AudioEvent> {
        val frames = analyzeFrames(stream.samples, stream.sampleRate)
        if (frames.isEmpty()) return emptyArray()
        val loudCounts = frames.filter { it.loud }.groupingBy { it.bucket }.eachCount()
        return loudCounts.entries
            .sortedBy { it.key }
            .mapNotNull { (bucket, count) ->
                labels[bucket]?.let { AudioEvent(it, count.toFloat() / frames.size) }
            }
            .sortedByDescending { it.prob }
            .take(config.topK.coerceAtLeast(0))
            .toTypedArray()
    }

    fun release() {
    }
}
