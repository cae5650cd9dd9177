/*
 * Stand-in for sherpa-onnx's Android library, used by the app under Robolectric. It loads no
 * model and computes plain results from the audio.
 *
 * The recognizer reads the tokens file ("token id" per line). decode turns each run of
 * consecutive loud frames in one pitch bucket into the token whose id is that bucket, and joins
 * the tokens without a separator.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class FeatureConfig(
    val sampleRate: Int = 16000,
)

data class OfflineParaformerModelConfig(
    val model: String = "",
)

data class OfflineSenseVoiceModelConfig(
    val model: String = "",
    val language: String = "",
    val useInverseTextNormalization: Boolean = true,
)

data class OfflineModelConfig(
    val paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
    val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

data class OfflineRecognizerResult(
    val text: String,
)

class OfflineRecognizer(
    assetManager: AssetManager? = null,
    config: OfflineRecognizerConfig,
) {
    private val tokens: Map<Int, String>

    init {
        val modelPaths = listOf(
            config.modelConfig.paraformer.model,
            config.modelConfig.senseVoice.model,
        ).filter { it.isNotEmpty() }
        require(modelPaths.isNotEmpty()) { "No paraformer or senseVoice model given" }
        modelPaths.forEach { checkModelFile(assetManager, it) }
        tokens = readModelLines(assetManager, config.modelConfig.tokens).mapNotNull { line ->
            val trimmed = line.trim()
            val split = trimmed.lastIndexOf(' ')
            val id = if (split > 0) trimmed.substring(split + 1).toIntOrNull() else null
            if (id == null) null else id to trimmed.substring(0, split).trim()
        }.toMap()
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val text = StringBuilder()
        var previousBucket: Int? = null
        for (frame in analyzeFrames(stream.samples, stream.sampleRate)) {
            if (!frame.loud) {
                previousBucket = null
                continue
            }
            if (frame.bucket != previousBucket) {
                tokens[frame.bucket]?.let { text.append(it) }
                previousBucket = frame.bucket
            }
        }
        stream.resultText = text.toString()
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult =
        OfflineRecognizerResult(text = stream.resultText)

    fun release() {
    }
}
