/*
 * Runs on-device speech recognition with sherpa-onnx. start builds a Silero VAD, an offline
 * recognizer (Paraformer, or SenseVoice loaded from assets or from files copied to disk), an
 * optional sound tagger and one worker executor, and wires them into a SpeechSegmentCoordinator
 * that a Pcm16WorkQueue feeds. acceptPcm16 puts a copy of each chunk on the queue, and the worker
 * passes it to the coordinator, whose events reach the listener through a final-timing handler.
 * stop, or a worker failure, detaches the session under the object lock, closes the queue and
 * shuts down the executor. Once the executor terminates, the coordinator is released and a cleanup
 * latch is counted down. start waits on that latch and refuses to begin while it is still pending.
 */
package com.sellavia.talkhelper.asr

import android.content.res.AssetManager
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.k2fsa.sherpa.onnx.AudioTagging
import com.k2fsa.sherpa.onnx.AudioTaggingConfig
import com.k2fsa.sherpa.onnx.AudioTaggingModelConfig
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import com.sellavia.talkhelper.BuildConfig
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class SherpaOnnxEngine(
    private val assetManager: AssetManager,
    private val modelKey: String,
    private val appFilesDir: File,
    private val threadFactory: () -> ExecutorService = {
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "talkhelper-asr") }
    },
    private val soundTaggerFactory: (AssetManager, Int) -> SoundTagger = ::createNativeSoundTagger,
) : AsrEngine {
    // The session fields are guarded by this object's monitor. stop and reportWorkerFailure clear
    // them so that a session is torn down once.
    private var coordinator: SpeechSegmentCoordinator? = null
    private var pcmQueue: Pcm16WorkQueue? = null
    private var executor: ExecutorService? = null
    // Recorded by markWorkerThread when the first batch runs. While it is null, no caller is
    // treated as the worker.
    private var workerThread: Thread? = null
    // Volatile because the worker and cleanup threads read and clear it without taking the lock.
    @Volatile
    private var eventListener: ((AsrEvent) -> Unit)? = null
    private var running = false
    // Stops repeated worker failures from each sending an error and tearing down the session
    // again.
    private var failureReported = false
    // Set while a stop or failure is still releasing resources. Its countdown releases start and
    // awaitStopped.
    private var cleanupLatch: CountDownLatch? = null
    private val cleanupWatcherStarted = AtomicBoolean(false)
    // Zero means no audio has arrived yet in this session.
    private val audioStartElapsedMs = AtomicLong(0)
    private val receivedSampleCount = AtomicLong(0)

    @Synchronized
    override fun start(
        config: AsrConfig,
        listener: (AsrEvent) -> Unit,
    ): Boolean {
        if (running) return false
        // A previous session may still be releasing native resources. Wait up to 5 s, and if
        // cleanup has not finished, report a recoverable error instead of overlapping the two
        // sessions.
        cleanupLatch?.let { latch ->
            val completed = try {
                latch.await(5, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
            if (!completed) {
                listener(
                    AsrEvent.Error(
                        message = "上一次识别尚未完全停止，请稍后重试。",
                        recoverable = true,
                    ),
                )
                return false
            }
            cleanupLatch = null
        }
        eventListener = listener
        failureReported = false
        // Cleared so this session's stop or failure can start its own cleanup watcher.
        cleanupWatcherStarted.set(false)

        // Each object is kept in a local until the session is fully wired, so the failure path
        // below can release exactly what was created.
        var createdVad: Vad? = null
        var createdRecognizer: OfflineRecognizer? = null
        var createdCoordinator: SpeechSegmentCoordinator? = null
        var createdSoundTagger: SoundTagger? = null
        var createdExecutor: ExecutorService? = null
        var initializationFailure: Throwable? = null
        try {
            audioStartElapsedMs.set(0)
            receivedSampleCount.set(0)
            logMemorySnapshot("before-vad")
            val vadConfig = createVadConfig(config.sampleRateHz)
            createdVad = Vad(
                assetManager = assetManager,
                config = vadConfig,
            )
            logMemorySnapshot("after-vad")
            logMemorySnapshot("before-recognizer")
            val provisionedFiles = provisionedSenseVoiceFiles()
            if (provisionedFiles != null) {
                logMemorySnapshot("after-model-provision")
            }
            val recognizerConfig = OfflineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = config.sampleRateHz),
                modelConfig = createModelConfig(provisionedFiles),
            )
            // Models provisioned to disk are loaded by path, not from assets.
            createdRecognizer = OfflineRecognizer(
                assetManager = if (provisionedFiles == null) assetManager else null,
                config = recognizerConfig,
            )
            logMemorySnapshot("after-recognizer")
            // A failure here is only logged, so speech captioning runs without sound tags.
            createdSoundTagger = loadOptionalSoundTagger(
                { soundTaggerFactory(assetManager, config.sampleRateHz) },
                { failure ->
                    Log.w(
                        TAG,
                        "Sound tagging unavailable; speech captioning will continue",
                        failure,
                    )
                },
            )
            logMemorySnapshot("after-sound-tagger")
            val worker = threadFactory()
            createdExecutor = worker

            // The coordinator's callbacks need the queue and timing handler, and those need the
            // coordinator. lateinit breaks the cycle, and all three are assigned before start
            // returns true.
            lateinit var newCoordinator: SpeechSegmentCoordinator
            lateinit var newPcmQueue: Pcm16WorkQueue
            lateinit var finalTimingHandler: FinalTimingEventHandler
            newCoordinator = SpeechSegmentCoordinator(
                sampleRateHz = config.sampleRateHz,
                vad = NativeVadProcessor(createdVad),
                recognizer = NativeOfflineRecognizer(
                    recognizer = createdRecognizer,
                    sampleRateHz = config.sampleRateHz,
                ),
                onEvent = { event ->
                    finalTimingHandler.handle(event)
                    listener(event)
                },
                hasPendingAudio = { newPcmQueue.hasPendingAudio() },
                onDecodeTiming = { kind, audioEndMs, inputSampleCount, decodeMs ->
                    logDecodeTiming(config.sampleRateHz, kind, audioEndMs, inputSampleCount, decodeMs)
                },
                soundTagger = createdSoundTagger,
                onSoundTaggingWarning = { failure ->
                    Log.w(
                        TAG,
                        "Sound tagging failed; speech captioning will continue",
                        failure,
                    )
                },
            )
            createdCoordinator = newCoordinator
            coordinator = newCoordinator
            newPcmQueue = Pcm16WorkQueue(
                executor = worker,
                onSamples = { samples ->
                    markWorkerThread()
                    newCoordinator.acceptPcm16(samples)
                },
                onFailure = { error -> reportWorkerFailure(error, newCoordinator, worker) },
            )
            finalTimingHandler = FinalTimingEventHandler(newPcmQueue, ::logFinalTiming)
            pcmQueue = newPcmQueue
            executor = worker
            workerThread = null
            running = true
            return true
        } catch (error: Throwable) {
            initializationFailure = error
        }

        // Failure path: shut the executor down first so no task touches objects that are about to
        // be released.
        runCatching { createdExecutor?.shutdownNow() }
        runCatching { createdCoordinator?.release() }
        // Once the coordinator exists, the code treats it as the owner of the tagger, recognizer
        // and VAD and releases only the coordinator. The parts are released one by one only when
        // it was never built.
        if (createdCoordinator == null) {
            runCatching { createdSoundTagger?.release() }
            runCatching { createdRecognizer?.release() }
            runCatching { createdVad?.release() }
        }
        coordinator = null
        pcmQueue = null
        executor = null
        eventListener = null
        Log.e(TAG, "Failed to initialize sherpa-onnx", initializationFailure)
        listener(
            AsrEvent.Error(
                message = "本地识别模型加载失败，请重试。",
                recoverable = false,
            ),
        )
        return false
    }

    // Empty chunks are ignored. Audio arriving while the engine is stopped is discarded.
    override fun acceptPcm16(samples: ShortArray) {
        if (samples.isEmpty()) return
        // Copied so the caller can reuse its buffer while the worker still holds the queued chunk.
        val pcm = samples.copyOf()
        // Records the first chunk's time only once per session, because start resets the value to
        // 0.
        audioStartElapsedMs.compareAndSet(0, SystemClock.elapsedRealtime())
        val queue = synchronized(this) {
            if (!running) return
            pcmQueue
        } ?: return
        receivedSampleCount.addAndGet(pcm.size.toLong())
        // A false result means the queue no longer takes work, so the chunk is dropped with a
        // warning.
        if (!queue.enqueue(pcm)) {
            Log.w(TAG, "Dropping audio after ASR worker stopped")
        }
    }

    override fun stop() {
        // Under the lock, the session is detached and a StopRequest snapshot is taken. The slow
        // shutdown below then runs outside the lock.
        val toStop = synchronized(this) {
            if (!running) return
            running = false
            val worker = executor
            val current = coordinator
            val queue = pcmQueue
            executor = null
            coordinator = null
            pcmQueue = null
            // With no executor or coordinator there is nothing to wait for, so whatever exists is
            // released at once.
            if (worker == null || current == null) {
                runCatching { current?.release() }
                null
            } else {
                val latch = CountDownLatch(1)
                cleanupLatch = latch
                // fromWorker is true when stop is called from inside the worker, for example from
                // an event callback.
                StopRequest(worker, current, queue, Thread.currentThread() === workerThread, latch)
            }
        } ?: return

        // From another thread: close the queue with a final coordinator.finish() step, then let
        // the executor drain. A failure in finish goes through the normal failure path.
        if (!toStop.fromWorker) {
            toStop.pcmQueue?.close {
                try {
                    toStop.coordinator.finish()
                } catch (error: Throwable) {
                    reportWorkerFailure(error, toStop.coordinator, toStop.worker)
                }
            }
            toStop.worker.shutdown()
        } else {
            toStop.pcmQueue?.close {}
            toStop.worker.shutdownNow()
        }
        awaitTerminationAndRelease(toStop.worker, toStop.coordinator, toStop.cleanupLatch)
    }

    override fun awaitStopped(timeoutMs: Long): Boolean {
        // A null latch means no cleanup is pending, so the engine counts as stopped. A negative
        // timeout is clamped to 0, which only checks the latch once.
        val latch = synchronized(this) { cleanupLatch } ?: return true
        return try {
            latch.await(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    private fun markWorkerThread() {
        synchronized(this) { workerThread = Thread.currentThread() }
    }

    private fun reportWorkerFailure(
        error: Throwable,
        current: SpeechSegmentCoordinator,
        worker: ExecutorService,
    ) {
        // Only the first failure per session is handled. executor and coordinator are cleared only
        // if they still belong to this worker, so a newer session's state is left untouched.
        val (queue, latch) = synchronized(this) {
            if (failureReported) return
            failureReported = true
            running = false
            if (executor === worker) executor = null
            if (coordinator === current) coordinator = null
            val queue = pcmQueue
            pcmQueue = null
            val existingLatch = cleanupLatch
            // Reuses the latch of a stop already in progress, so all waiters see one completion.
            val resolvedLatch = existingLatch ?: CountDownLatch(1).also { cleanupLatch = it }
            queue to resolvedLatch
        }
        queue?.close {}
        worker.shutdownNow()
        Log.e(TAG, "ASR worker failed", error)
        // Guarded so that a throwing listener cannot skip the cleanup below.
        runCatching {
            eventListener?.invoke(
                AsrEvent.Error(
                    message = "本地识别发生错误，请重试。",
                    recoverable = false,
                ),
            )
        }
        awaitTerminationAndRelease(worker, current, latch)
    }

    // Waits for the executor to end and then releases the coordinator. The worker cannot await its
    // own termination, so on that thread the wait is handed to a watcher thread.
    private fun awaitTerminationAndRelease(
        worker: ExecutorService,
        current: SpeechSegmentCoordinator,
        latch: CountDownLatch,
    ) {
        if (Thread.currentThread() === workerThread) {
            startCleanupWatcher(worker, current, latch)
            return
        }
        // Waits 2 s for a graceful end, then interrupts and waits 1 s more, up to 3 s in total. If
        // the worker is still running or the wait was interrupted, the watcher finishes the job.
        val terminated = try {
            if (worker.awaitTermination(2, TimeUnit.SECONDS)) {
                true
            } else {
                worker.shutdownNow()
                worker.awaitTermination(1, TimeUnit.SECONDS)
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        if (terminated) {
            completeCleanup(current, latch)
        } else {
            startCleanupWatcher(worker, current, latch)
        }
    }

    private fun startCleanupWatcher(
        worker: ExecutorService,
        current: SpeechSegmentCoordinator,
        latch: CountDownLatch,
    ) {
        // At most one watcher runs per session, even when stop and a failure both reach this
        // point.
        if (!cleanupWatcherStarted.compareAndSet(false, true)) return
        Thread(
            {
                // Loops until the executor has really terminated, ignoring interrupts. The
                // coordinator is never released while the worker may still use it.
                while (true) {
                    try {
                        if (worker.awaitTermination(1, TimeUnit.DAYS)) break
                    } catch (_: InterruptedException) {
                        // Keep the watcher alive until the worker has stopped.
                    }
                }
                completeCleanup(current, latch)
            },
            "talkhelper-asr-cleanup",
        ).apply {
            // Daemon, so a stuck worker does not keep the process alive just for this thread.
            isDaemon = true
            start()
        }
    }

    // Release errors are logged and not thrown, so the latch is always counted down and waiters
    // are released.
    private fun completeCleanup(
        current: SpeechSegmentCoordinator,
        latch: CountDownLatch,
    ) {
        runCatching { current.release() }
            .onFailure { error -> Log.e(TAG, "Failed to release ASR resources", error) }
        eventListener = null
        latch.countDown()
    }

    // modelKey picks the model. SenseVoice prefers the provisioned absolute paths and falls back
    // to asset paths, while Paraformer always uses assets. Any other key throws, which start
    // reports as a load failure.
    private fun createModelConfig(provisionedFiles: ProvisionedAsrFiles? = null): OfflineModelConfig =
        when (modelKey) {
            "paraformer-small" -> OfflineModelConfig(
                paraformer = OfflineParaformerModelConfig(
                    model = modelAssetPath("model.int8.onnx"),
                ),
                tokens = modelAssetPath("tokens.txt"),
                numThreads = RECOGNIZER_THREADS,
                provider = "cpu",
                modelType = "paraformer",
            )

            "sensevoice" -> OfflineModelConfig(
                senseVoice = OfflineSenseVoiceModelConfig(
                    model = provisionedFiles?.model?.absolutePath
                        ?: modelAssetPath("model.int8.onnx"),
                    language = "zh",
                    useInverseTextNormalization = true,
                ),
                tokens = provisionedFiles?.tokens?.absolutePath ?: modelAssetPath("tokens.txt"),
                numThreads = RECOGNIZER_THREADS,
                provider = "cpu",
            )

            else -> error("Unsupported ASR model: $modelKey")
        }

    // For example, modelKey "sensevoice" and "tokens.txt" give "asr/sensevoice/tokens.txt".
    private fun modelAssetPath(name: String): String = "$ASR_ASSET_ROOT/$modelKey/$name"

    // Durations are in seconds. windowSize is in samples, so 512 samples at 16000 Hz is 32 ms per
    // VAD window.
    private fun createVadConfig(sampleRateHz: Int): VadModelConfig = VadModelConfig(
        sileroVadModelConfig = SileroVadModelConfig(
            model = "silero_vad.onnx",
            threshold = 0.5f,
            minSilenceDuration = 0.25f,
            minSpeechDuration = 0.25f,
            windowSize = 512,
            maxSpeechDuration = 20f,
        ),
        sampleRate = sampleRateHz,
        numThreads = 1,
        provider = "cpu",
    )

    private fun logFinalTiming(event: AsrEvent.Final, queue: Pcm16WorkQueue) {
        Log.i(
            TIMING_TAG,
            formatFinalTiming(
                event,
                queue,
                audioStartElapsedMs.get(),
                SystemClock.elapsedRealtime(),
                receivedSampleCount.get(),
            ),
        )
    }

    private fun logMemorySnapshot(phase: String) {
        val snapshot = captureProcessMemorySnapshot()
        Log.i(
            MEMORY_TAG,
            "abi=${Build.SUPPORTED_ABIS.joinToString(",")} version=${BuildConfig.VERSION_NAME} " +
                "phase=$phase ${snapshot.asLogFields()}",
        )
    }

    // Returns null when the file-backed SenseVoice path is not used, and the recognizer then reads
    // from assets. Otherwise the model files are copied from assets into a fixed directory under
    // filesDir/asr.
    private fun provisionedSenseVoiceFiles(): ProvisionedAsrFiles? {
        if (!usesFileBackedSenseVoice(modelKey, Process.is64Bit())) return null
        val root = File(appFilesDir, "asr")
        val destination = File(root, SENSE_VOICE_DIRECTORY_NAME)
        val files = AsrFileProvisioner(destination, { name ->
            assetManager.open(modelAssetPath(name))
        }).provision()
        cleanupObsoleteSenseVoiceDirectories(root, destination)
        return files
    }

    private fun logDecodeTiming(
        sampleRateHz: Int,
        kind: AsrDecodeKind,
        audioEndMs: Long,
        sampleCount: Long,
        decodeMs: Long,
    ) {
        val type = kind.name.lowercase(Locale.ROOT)
        // Multiplying before dividing keeps precision. For example, 24000 samples at 16000 Hz give
        // 1500 ms, and integer division truncates any remainder.
        val inputMs = sampleCount * 1000L / sampleRateHz
        Log.d(
            TIMING_TAG,
            "$type audioEndMs=$audioEndMs decodeMs=$decodeMs inputMs=$inputMs",
        )
    }

    private class NativeVadProcessor(
        private val vad: Vad,
    ) : VadProcessor {
        override fun acceptWaveform(samples: FloatArray) = vad.acceptWaveform(samples)

        override fun isSpeechDetected(): Boolean = vad.isSpeechDetected()

        /**
         * Pops segments oldest first until the VAD is empty. With no finished segments it returns
         * an empty list.
         */
        override fun drainSegments(): List<VadSpeechSegment> = buildList {
            while (!vad.empty()) {
                val segment = vad.front()
                add(VadSpeechSegment(samples = segment.samples))
                vad.pop()
            }
        }

        override fun flush() = vad.flush()

        override fun reset() = vad.reset()

        override fun release() = vad.release()
    }

    private class NativeOfflineRecognizer(
        private val recognizer: OfflineRecognizer,
        private val sampleRateHz: Int,
    ) : OfflineRecognizerAdapter {
        /**
         * Empty input returns "" without creating a native stream. Each call uses a fresh stream,
         * which is released even when decoding throws.
         */
        override fun recognize(samples: FloatArray): String {
            if (samples.isEmpty()) return ""
            val stream = recognizer.createStream()
            try {
                stream.acceptWaveform(samples, sampleRateHz)
                recognizer.decode(stream)
                return recognizer.getResult(stream).text
            } finally {
                stream.release()
            }
        }

        override fun release() = recognizer.release()
    }

    // The session state captured under the lock in stop, so that shutdown can proceed after the
    // fields are cleared.
    private data class StopRequest(
        val worker: ExecutorService,
        val coordinator: SpeechSegmentCoordinator,
        val pcmQueue: Pcm16WorkQueue?,
        val fromWorker: Boolean,
        val cleanupLatch: CountDownLatch,
    )

    private companion object {
        const val TAG = "TalkHelperAsr"
        const val TIMING_TAG = "TalkHelperTiming"
        const val MEMORY_TAG = "TalkHelperMemory"
        const val RECOGNIZER_THREADS = 4
    }
}

/*
 * Builds the native CED sound tagger from bundled assets, loads any tagger so that a failure is
 * reported and then ignored, decides when SenseVoice is file-backed, and formats a timing log line
 * for final results.
 */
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
