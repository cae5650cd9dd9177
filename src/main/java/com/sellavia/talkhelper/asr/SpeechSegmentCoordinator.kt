/*
 * Turns a stream of 16-bit PCM chunks into recognition events: each chunk goes to the VAD, is
 * added to the current utterance, and is decoded now and then into partial text and at each
 * utterance end into final text. An utterance starts when the VAD reports speech, with a short
 * pre-roll of earlier audio prepended. It ends when the VAD yields a segment, when it reaches
 * maxUtteranceMs, or on finish. Audio heard while no utterance is active is cut into fixed windows
 * for the optional sound tagger, and so is any final that decodes to empty text. Any exception
 * while processing latches a failed state, emits one error event and turns later calls into
 * no-ops.
 */
package com.sellavia.talkhelper.asr

internal class SpeechSegmentCoordinator(
    private val sampleRateHz: Int,
    private val vad: VadProcessor,
    private val recognizer: OfflineRecognizerAdapter,
    private val onEvent: (AsrEvent) -> Unit,
    private val partialIntervalMs: Long = 1000,
    private val maxUtteranceMs: Long = DEFAULT_MAX_UTTERANCE_MS,
    private val partialWindowMs: Long = DEFAULT_PARTIAL_WINDOW_MS,
    private val hasPendingAudio: () -> Boolean = { false },
    private val onDecodeTiming: (AsrDecodeKind, Long, Long, Long) -> Unit = { _, _, _, _ -> },
    private val preRollMs: Long = DEFAULT_PRE_ROLL_MS,
    private val soundTagger: SoundTagger? = null,
    private val soundWindowMs: Long = DEFAULT_SOUND_WINDOW_MS,
    private val soundMinimumRms: Float = DEFAULT_SOUND_MIN_RMS,
    private val onSoundTaggingWarning: (Throwable) -> Unit = {}
) {
    // Durations become sample counts, e.g. 4000 ms at 16000 Hz gives 64000 samples;
    // coerceAtLeast(1) keeps each window non-zero for tiny rates or durations.
    private val partialWindowSamples = (sampleRateHz * partialWindowMs / 1000L).toInt().coerceAtLeast(1)
    private val preRollSamples = (sampleRateHz * preRollMs / 1000L).toInt().coerceAtLeast(1)
    private val soundWindowSamples = (sampleRateHz * soundWindowMs / 1000L).toInt().coerceAtLeast(1)
    // activeSamples holds the current utterance including pre-roll, recentSamples is a rolling
    // tail of at most preRollSamples, and nonSpeechSamples buffers audio waiting to be
    // sound-tagged.
    private val activeSamples = FloatArrayAccumulator()
    private val recentSamples = FloatArrayAccumulator()
    private val nonSpeechSamples = FloatArrayAccumulator()
    private val lastSoundAudioEndMs = mutableMapOf<String, Long>()
    private var audioSampleCount = 0L
    // Absolute sample count at the latest final; pre-roll never reaches back before it, so
    // finalized audio is not decoded twice.
    private var finalizedThroughSample = 0L
    private var hasActiveUtterance = false
    private var lastPartialMs = 0L
    private var nonSpeechStartSample = 0L
    private var released = false
    private var failed = false
    private var soundTaggingDisabled = false
    private var soundWarningReported = false

    fun acceptPcm16(samples: ShortArray) {
        if (released || failed || samples.isEmpty()) return

        try {
            acceptPcm16Internal(samples)
        } catch (cause: Throwable) {
            reportFailure()
        }
    }

    private fun acceptPcm16Internal(samples: ShortArray) {
        val chunkStartSample = audioSampleCount
        // Scales to roughly [-1, 1): -32768 becomes -1.0 and 32767 becomes about 0.99997.
        val chunk = FloatArray(samples.size) { index -> samples[index] / 32768.0f }
        vad.acceptWaveform(chunk)

        // Computed before audioSampleCount advances, so it is the end of this chunk, e.g. 16000
        // earlier samples plus 1600 new ones at 16000 Hz give 1100 ms.
        val chunkEndMs = samplesToMs(audioSampleCount + samples.size)
        val speechDetected = vad.isSpeechDetected()
        val started = speechDetected && !hasActiveUtterance
        if (started) {
            // The pre-roll is taken before this chunk reaches recentSamples or audioSampleCount,
            // so it covers only earlier audio and the chunk itself is appended just below.
            startUtterance(chunkEndMs, freshOnsetPreRoll())
        }
        if (hasActiveUtterance) {
            activeSamples.append(chunk)
        }
        audioSampleCount += samples.size
        recentSamples.append(chunk)
        recentSamples.retainTrailing(preRollSamples)

        val drainedSegment = drainVadSegments(chunkEndMs)
        val speechWindowActive = speechDetected || started || drainedSegment
        if (speechWindowActive) {
            clearNonSpeech()
        } else if (!hasActiveUtterance) {
            collectNonSpeech(chunk, chunkStartSample)
        }
        if (!hasActiveUtterance) return

        val activeDurationMs = samplesToMs(activeSamples.size.toLong())
        // A forced final at the length cap, e.g. 8000 ms is 128000 samples at 16000 Hz; if the VAD
        // still hears speech, a new utterance starts without pre-roll.
        if (activeDurationMs >= maxUtteranceMs) {
            emitFinal(activeSamples.toArray(), chunkEndMs)
            resetUtterance()
            if (vad.isSpeechDetected()) {
                startUtterance(chunkEndMs)
            }
            return
        }

        // No partial on the chunk that opened the utterance, none until partialIntervalMs has
        // passed since lastPartialMs, and none while hasPendingAudio reports a backlog; only the
        // trailing partialWindowSamples are decoded.
        if (!started &&
            chunkEndMs - lastPartialMs >= partialIntervalMs &&
            !hasPendingAudio()
        ) {
            emitPartial(activeSamples.toTrailingArray(partialWindowSamples), chunkEndMs)
            lastPartialMs = chunkEndMs
        }
    }

    fun finish() {
        if (released || failed) return
        try {
            // Flushing before draining lets the VAD release its remaining segments as finals; the
            // reset then leaves the VAD ready for more audio.
            vad.flush()
            drainVadSegments(samplesToMs(audioSampleCount))
            if (hasActiveUtterance) {
                emitFinal(activeSamples.toArray(), samplesToMs(audioSampleCount))
                resetUtterance()
            }
            clearNonSpeech()
            vad.reset()
        } catch (cause: Throwable) {
            reportFailure()
        }
    }

    fun release() {
        // Release is not blocked by failed, so resources are still freed after an error.
        if (released) return
        released = true
        vad.release()
        recognizer.release()
        soundTagger?.release()
    }

    private fun reportFailure() {
        if (released || failed) return
        failed = true
        onEvent(AsrEvent.Error("本地识别发生错误，请重试。", false))
    }

    private fun drainVadSegments(audioEndMs: Long): Boolean {
        val segments = vad.drainSegments()
        if (segments.isEmpty()) return false
        clearNonSpeech()
        // resetUtterance clears activeSamples, so only the first segment in a drain can use the
        // local audio; any later segment decodes its own samples.
        segments.forEach { segment ->
            // Prefer the locally accumulated utterance; fall back to the VAD's own segment audio.
            val audioSamples = activeSamples.toArray()
                .takeIf { it.isNotEmpty() }
                ?: segment.samples
            if (audioSamples.isEmpty()) return@forEach

            emitFinal(audioSamples, audioEndMs)
            resetUtterance()
        }
        return true
    }

    private fun emitPartial(samples: FloatArray, audioEndMs: Long) {
        val text = decode(AsrDecodeKind.PARTIAL, samples, audioEndMs)
        if (text.isNotEmpty()) {
            onEvent(AsrEvent.Partial(text, audioEndMs))
        }
    }

    private fun emitFinal(samples: FloatArray, audioEndMs: Long) {
        val text = decode(AsrDecodeKind.FINAL, samples, audioEndMs)
        // During acceptPcm16Internal, audioSampleCount already includes the current chunk, so that
        // chunk counts as finalized.
        finalizedThroughSample = maxOf(finalizedThroughSample, audioSampleCount)
        onEvent(AsrEvent.Final(text, audioEndMs))
        // An empty final hands the same audio to the sound tagger without the loudness check.
        if (text.isEmpty()) emitSound(samples, audioEndMs)
    }

    private fun collectNonSpeech(samples: FloatArray, chunkStartSample: Long) {
        if (soundTagger == null || soundTaggingDisabled || samples.isEmpty()) return

        if (nonSpeechSamples.size == 0) {
            nonSpeechStartSample = chunkStartSample
        }
        nonSpeechSamples.append(samples)
        // e.g. with 24000-sample windows and 30000 buffered samples starting at 0, one window
        // ending at sample 24000 (1500 ms at 16000 Hz) is tagged and 6000 samples remain, now
        // starting at 24000.
        while (nonSpeechSamples.size >= soundWindowSamples) {
            val window = nonSpeechSamples.toLeadingArray(soundWindowSamples)
            val audioEndSample = nonSpeechStartSample + soundWindowSamples
            emitSound(window, samplesToMs(audioEndSample), requireLoudness = true)
            nonSpeechSamples.dropLeading(soundWindowSamples)
            nonSpeechStartSample = audioEndSample
        }
        if (nonSpeechSamples.size == 0) nonSpeechStartSample = 0L
    }

    private fun clearNonSpeech() {
        nonSpeechSamples.clear()
        nonSpeechStartSample = 0L
    }

    private fun emitSound(
        samples: FloatArray,
        audioEndMs: Long,
        requireLoudness: Boolean = false,
    ) {
        val tagger = soundTagger ?: return
        if (soundTaggingDisabled || samples.isEmpty()) return
        if (requireLoudness && !hasSoundLoudness(samples, soundMinimumRms)) return

        // The first tagger exception disables tagging for this instance, and the warning callback
        // runs once with its own exceptions swallowed; a null match emits nothing.
        val sound = try {
            SoundCaptionCatalog.match(tagger.tag(samples))
        } catch (cause: Throwable) {
            soundTaggingDisabled = true
            if (!soundWarningReported) {
                soundWarningReported = true
                runCatching { onSoundTaggingWarning(cause) }
            }
            return
        } ?: return
        // Suppress the same sound caption if it was emitted within the last 10 seconds of audio.
        val lastEmittedMs = lastSoundAudioEndMs[sound.key]
        // e.g. a key last emitted at 12000 ms is suppressed at 21000 ms and emitted again at 22000
        // ms.
        if (lastEmittedMs != null && audioEndMs - lastEmittedMs < SOUND_REPEAT_SUPPRESSION_MS) {
            return
        }
        lastSoundAudioEndMs[sound.key] = audioEndMs
        onEvent(AsrEvent.Sound(sound.caption, audioEndMs))
    }

    private fun decode(kind: AsrDecodeKind, samples: FloatArray, audioEndMs: Long): String {
        // Timing is reported in finally, even when recognize throws; runCatching keeps a failing
        // callback from replacing the recognizer's exception.
        val startedAt = System.nanoTime()
        try {
            return recognizer.recognize(samples).trim()
        } finally {
            val elapsedMs = (System.nanoTime() - startedAt).coerceAtLeast(0L) / 1_000_000L
            runCatching { onDecodeTiming(kind, audioEndMs, samples.size.toLong(), elapsedMs) }
        }
    }

    private fun resetUtterance() {
        activeSamples.clear()
        hasActiveUtterance = false
        // Moving lastPartialMs to the current audio time delays the next utterance's first partial
        // by a full interval.
        lastPartialMs = samplesToMs(audioSampleCount)
    }

    private fun startUtterance(audioEndMs: Long, preRoll: FloatArray = FloatArray(0)) {
        activeSamples.clear()
        activeSamples.append(preRoll)
        hasActiveUtterance = true
        lastPartialMs = audioEndMs
    }

    private fun freshOnsetPreRoll(): FloatArray {
        if (recentSamples.size == 0) return FloatArray(0)
        // e.g. audioSampleCount 20000, 8000 recent samples (starting at 12000),
        // finalizedThroughSample 15000 and preRollSamples 8000 give startSample 15000, so the copy
        // starts at offset 3000 and holds 5000 samples.
        val recentStartSample = audioSampleCount - recentSamples.size
        val startSample = maxOf(
            recentStartSample,
            finalizedThroughSample,
            audioSampleCount - preRollSamples,
        )
        if (startSample >= audioSampleCount) return FloatArray(0)
        return recentSamples.copyFrom((startSample - recentStartSample).toInt())
    }

    private fun samplesToMs(samples: Long): Long {
        // Integer division truncates, e.g. 1599 samples at 16000 Hz give 99 ms.
        return samples * 1000L / sampleRateHz
    }
}

/*
 * Default millisecond values for utterance length cap, partial-decode window and pre-roll.
 */
internal const val DEFAULT_MAX_UTTERANCE_MS = 8_000L
internal const val DEFAULT_PARTIAL_WINDOW_MS = 4_000L
internal const val DEFAULT_PRE_ROLL_MS = 500L
