/*
 * Builds the native CED sound tagger from bundled assets, loads any tagger so that a failure is
 * reported and then ignored, decides when SenseVoice is file-backed, and formats a timing log line
 * for final results.
 */
package com.sellavia.talkhelper.asr

import android.content.res.AssetManager
import com.k2fsa.sherpa.onnx.AudioTagging
import com.k2fsa.sherpa.onnx.AudioTaggingConfig
import com.k2fsa.sherpa.onnx.AudioTaggingModelConfig

private const val ASR_ASSET_ROOT = "asr"
private const val SOUND_TAGGING_TOP_K = 12
private const val SOUND_TAGGING_MODEL_DIRECTORY = "sherpa-onnx-ced-tiny-audio-tagging-2024-04-19"

fun loadOptionalSoundTagger(
    factory: () -> SoundTagger,
    onWarning: (Throwable) -> Unit
): SoundTagger? {
    // Any exception thrown by the factory goes to onWarning and yields null, so callers run
    // without sound tagging instead of failing.
    return runCatching {
        factory()
    }.onFailure(onWarning).getOrNull()
}

private fun createNativeSoundTagger(assets: AssetManager, sampleRateHz: Int): SoundTagger {
    // Throws IllegalStateException for any other rate, since the tagger is only built for this
    // input rate.
    check(sampleRateHz == SOUND_TAG_SAMPLE_RATE_HZ) {
        "CED sound tagging requires $SOUND_TAG_SAMPLE_RATE_HZ Hz input"
    }
    // The model and label paths share one directory, and topK caps each result at 12 tags.
    val config = AudioTaggingConfig(
        model = AudioTaggingModelConfig(
            ced = "sound-tagging/$SOUND_TAGGING_MODEL_DIRECTORY/model.int8.onnx",
            numThreads = 1,
            debug = true,
            provider = "cpu"
        ),
        labels = "sound-tagging/$SOUND_TAGGING_MODEL_DIRECTORY/class_labels_indices.csv",
        topK = SOUND_TAGGING_TOP_K
    )
    return NativeSoundTagger(AudioTagging(assets, config), sampleRateHz)
}

/**
 * True only for the "sensevoice" key on a non-64-bit device.
 */
fun usesFileBackedSenseVoice(modelKey: String, is64Bit: Boolean): Boolean =
    modelKey == "sensevoice" && !is64Bit

fun formatFinalTiming(
    event: AsrEvent.Final,
    queue: Pcm16WorkQueue,
    startedAtElapsedMs: Long,
    nowElapsedMs: Long,
    receivedSamples: Long
): String {
    // Elapsed time minus the audio position; for example, a start of 1000, now of 4500 and
    // audioEndMs of 3000 give 500. A start of 0 gives -1.
    val asrDelayMs = if (startedAtElapsedMs == 0L) -1L else nowElapsedMs - startedAtElapsedMs - event.audioEndMs
    return "final audioEndMs=${event.audioEndMs} delayMs=$asrDelayMs textLength=${event.text.length} receivedSamples=$receivedSamples pendingSamples=${queue.pendingSampleCount()}"
}
