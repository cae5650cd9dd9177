/*
 * Captures mono 16-bit PCM from the microphone through AudioRecord and hands each chunk to a
 * callback on its own background thread. start sets the running flag, builds and starts the
 * recorder, then launches a worker that loops on blocking reads while the flag holds. stop clears
 * the flag, stops the recorder, waits up to one second for the worker, then releases the recorder.
 * The running flag guards both calls, so a second start returns false and a second stop does
 * nothing.
 */
package com.sellavia.talkhelper.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean

class AndroidAudioSource(
    private val sampleRateHz: Int = 16_000,
) : AudioSource {
    private val running = AtomicBoolean(false)
    private var recorder: AudioRecord? = null
    private var worker: Thread? = null

    @SuppressLint("MissingPermission")
    override fun start(onPcm16: (ShortArray) -> Unit): Boolean {
        // compareAndSet lets only one caller move from stopped to running, so a repeated or
        // concurrent start returns false instead of opening a second recorder.
        if (!running.compareAndSet(false, true)) return false

        val minBufferBytes = AudioRecord.getMinBufferSize(
            sampleRateHz,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize reports an unsupported rate or format with a negative error code, so
        // the flag is reset and nothing is opened.
        if (minBufferBytes <= 0) {
            running.set(false)
            return false
        }

        return try {
            // The recorder's internal buffer is twice the minimum, which leaves slack if the
            // callback is slow to return.
            val audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sampleRateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferBytes * 2,
            )
            if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release()
                running.set(false)
                return false
            }

            recorder = audioRecord
            audioRecord.startRecording()
            worker = Thread {
                // Each 16-bit sample takes two bytes, so a 1280-byte minimum gives a 640-sample
                // read array that is reused on every pass.
                val samples = ShortArray(minBufferBytes / 2)
                try {
                    while (running.get()) {
                        val read = audioRecord.read(samples, 0, samples.size, AudioRecord.READ_BLOCKING)
                        // The flag is checked again so a read that returns after stop is not
                        // delivered. copyOf trims the chunk to the samples actually read and gives
                        // the callback its own array, since samples is overwritten by the next
                        // read.
                        if (read > 0 && running.get()) {
                            onPcm16(samples.copyOf(read))
                        }
                    }
                } catch (_: IllegalStateException) {
                    // stop() can release the recorder while blocking read is unwinding.
                }
            }.apply {
                name = "talkhelper-audio"
                start()
            }
            true
        } catch (_: SecurityException) {
            // recorder is set only once construction has succeeded, so it is non-null here only
            // when startRecording or the thread start threw.
            recorder?.release()
            recorder = null
            running.set(false)
            false
        } catch (_: IllegalArgumentException) {
            recorder?.release()
            recorder = null
            running.set(false)
            false
        } catch (_: IllegalStateException) {
            recorder?.release()
            recorder = null
            running.set(false)
            false
        }
    }

    override fun stop() {
        // getAndSet makes stop run once per start and also makes the worker loop exit on its next
        // check.
        if (!running.getAndSet(false)) return
        val audioRecord = recorder
        // Stopping the recorder first lets a blocked read return, so the join below can finish.
        audioRecord?.runCatching { stop() }
        worker?.runCatching { join(1_000L) }
        worker = null
        // The recorder is released only after the join so the worker is normally out of read. If
        // the join times out, the catch in the worker absorbs the resulting IllegalStateException.
        audioRecord?.runCatching { release() }
        recorder = null
    }
}
