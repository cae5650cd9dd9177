/*
 * Drives SpeechSegmentCoordinator at 1,000 Hz with a scripted VAD and a recognizer whose text
 * defaults to the number of samples it was given. Each event's text therefore shows how much audio
 * an utterance held, and its time is in milliseconds. The tests set the speech flag for each fed
 * chunk and queue VAD segments by hand.
 */
package com.sellavia.talkhelper.asr

import org.junit.Assert.assertEquals
import org.junit.Test

class SpeechSegmentCoordinatorTest {
    private class ScriptedVad : VadProcessor {
        var speech = false
        val segments = mutableListOf<VadSpeechSegment>()
        override fun acceptWaveform(samples: FloatArray) = Unit
        /**
         * Hands back what the test queued and empties the queue.
         */
        override fun drainSegments() = segments.toList().also { segments.clear() }
        override fun isSpeechDetected() = speech
        override fun flush() = Unit
        override fun reset() = Unit
        override fun release() = Unit
    }

    private val vad = ScriptedVad()
    private val events = mutableListOf<AsrEvent>()
    private var warnings = 0
    /**
     * The tests replace this to return empty text or to throw.
     */
    private var recognizedText: ((FloatArray) -> String) = { "${it.size}" }
    private val recognizer = object : OfflineRecognizerAdapter {
        override fun recognize(samples: FloatArray) = recognizedText(samples)
        override fun release() = Unit
    }

    // At 1000 Hz one sample is one millisecond.
    private fun coordinator(tagger: SoundTagger? = null) = SpeechSegmentCoordinator(
        sampleRateHz = 1_000, vad = vad, recognizer = recognizer, onEvent = { events += it },
        maxUtteranceMs = 2_000, soundTagger = tagger, soundWindowMs = 1_000, onSoundTaggingWarning = { warnings++ },
    )

    /**
     * The VAD flag is set for the whole chunk before it is fed.
     */
    private fun SpeechSegmentCoordinator.feed(samples: Int, speech: Boolean, value: Short = 0) {
        vad.speech = speech
        acceptPcm16(ShortArray(samples) { value })
    }

    @Test
    fun utterancesTakePreRollOnceAreCappedAndAFailingDecodeLatchesOneError() {
        val coordinator = coordinator()
        coordinator.feed(800, speech = false)
        // 100 + 3 × 500 ms of speech is 1,600 ms by 2,400. The final's 2,100 is 500 ms more, the
        // audio taken from before the speech.
        coordinator.feed(100, speech = true)
        repeat(3) { coordinator.feed(500, speech = true) }
        // The next final is reported at 2,500 with text 100 rather than 7, and neither it nor the
        // one after carries the earlier audio again.
        vad.segments += VadSpeechSegment(FloatArray(7))
        coordinator.feed(100, speech = false)
        coordinator.feed(100, speech = true)
        coordinator.finish()
        assertEquals(
            listOf(
                AsrEvent.Partial("1600", 1_900),
                AsrEvent.Final("2100", 2_400),
                AsrEvent.Final("100", 2_500),
                AsrEvent.Final("100", 2_600),
            ),
            events,
        )

        events.clear()
        // A throwing decoder yields a single non-recoverable error, even across two finish calls.
        recognizedText = { error("decoder") }
        coordinator.feed(100, speech = true)
        coordinator.finish()
        coordinator.finish()
        assertEquals(listOf<AsrEvent>(AsrEvent.Error("本地识别发生错误，请重试。", false)), events)
    }

    @Test
    fun soundWindowsNeedLoudnessRepeatsWaitTenSecondsAndATaggerFailureWarnsOnce() {
        var tagCalls = 0
        var taggerFails = false
        val coordinator = coordinator(object : SoundTagger {
            override fun tag(samples: FloatArray): List<SoundTag> {
                tagCalls++
                check(!taggerFails)
                return listOf(SoundTag("Music", 0.9f))
            }
            override fun release() = Unit
        })
        recognizedText = { "" }
        coordinator.feed(100, speech = true)
        coordinator.finish()
        // Zero-valued chunks are quiet, while the later ones use the value 3,000.
        coordinator.feed(1_000, speech = false)
        repeat(10) { coordinator.feed(1_000, speech = false, value = 3_000) }
        // The same caption appears again only at 10,100, ten seconds after the first at 100.
        assertEquals(
            listOf(AsrEvent.Final("", 100), AsrEvent.Sound("[音乐]", 100), AsrEvent.Sound("[音乐]", 10_100)),
            events,
        )
        assertEquals(11, tagCalls)

        taggerFails = true
        // After the tagger throws, the second loud window makes no call: one more call, one
        // warning and no new events.
        repeat(2) { coordinator.feed(1_000, speech = false, value = 3_000) }
        assertEquals(12, tagCalls)
        assertEquals(1, warnings)
        assertEquals(3, events.size)
    }
}
