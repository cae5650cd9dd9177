/*
 * Drives RecognitionModelController and the sessions it hands out with scripted audio and engines.
 * It checks the updates a session publishes, how transcript review steps and expires, which
 * failure each broken start reports, and what each model switch returns. Every controller gets its
 * audio source and a per-model engine factory, plus a review clock read from now and an onUpdate
 * that appends to updates. JUnit makes a fresh test instance per method, so updates and now start
 * empty in each test.
 */
package com.sellavia.talkhelper.session

import com.sellavia.talkhelper.asr.AsrConfig
import com.sellavia.talkhelper.asr.AsrEngine
import com.sellavia.talkhelper.asr.AsrEvent
import com.sellavia.talkhelper.asr.AsrModel
import com.sellavia.talkhelper.asr.SherpaOnnxEngine
import com.sellavia.talkhelper.asr.SherpaOnnxEngineTest.Companion.tones
import com.sellavia.talkhelper.audio.AudioSource
import com.sellavia.talkhelper.transcript.TranscriptReviewOutcome
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecognitionModelControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The copy-on-write list lets the test thread read updates while callbacks append to it from
     * any thread.
     */
    private val updates = CopyOnWriteArrayList<RecognitionUpdate>()
    /**
     * This is the review clock in milliseconds, moved by hand to cross the review timeout.
     */
    private var now = 0L

    /**
     * With starts set, the whole array is fed synchronously inside start, in 640-sample chunks
     * with a 2 ms pause between them, before start returns. With starts false, nothing is fed and
     * start reports failure.
     */
    private class FedAudio(private val pcm: ShortArray, private val starts: Boolean = true) : AudioSource {
        override fun start(onPcm16: (ShortArray) -> Unit): Boolean {
            if (starts) pcm.toList().chunked(640).forEach { onPcm16(it.toShortArray()); Thread.sleep(2) }
            return starts
        }

        override fun stop() = Unit
    }

    /**
     * The listener passed to start is stored even when start returns false, so a test can push
     * AsrEvents into a session by hand.
     */
    private class FakeEngine(private val starts: Boolean = true) : AsrEngine {
        var listener: ((AsrEvent) -> Unit)? = null
        override fun start(config: AsrConfig, listener: (AsrEvent) -> Unit): Boolean = starts.also { this.listener = listener }
        override fun acceptPcm16(samples: ShortArray) = Unit
        override fun stop() = Unit
    }

    /**
     * Every controller begins on SENSEVOICE, so switching to it is a no-op and switching to
     * PARAFORMER_SMALL is a real switch.
     */
    private fun controller(audio: AudioSource, factory: (AsrModel) -> AsrEngine) = RecognitionModelController(
        audioSource = audio,
        initialModel = AsrModel.SENSEVOICE,
        engineFactory = factory,
        reviewClock = { now },
        onUpdate = { updates += it },
        processState = RecognitionProcessState(),
    )

    @Test
    fun fedSpeechReachesOnUpdateAndReviewStepsThroughIt() {
        // The pattern is silence, a short tone, silence, a second tone, then silence. FedAudio
        // delivers all of it before start returns, so stop can follow at once.
        val pcm = tones(0 to 0.5, 100 to 1.2, 0 to 1.5, 4300 to 2.0, 0 to 1.0)
        val controller = controller(FedAudio(pcm)) { SherpaOnnxEngine(app.assets, it.key, File(app.filesDir, "c")) }
        val session = controller.currentSession()
        assertTrue(session.start())
        session.stop()
        assertEquals(listOf("你", "[音乐]"), session.currentUpdate().transcript.lines)
        assertEquals(RecognitionState.IDLE, session.currentUpdate().state)
        // Sequence numbers must rise strictly across every published update.
        assertTrue(updates.zipWithNext().all { (a, b) -> a.sequence < b.sequence })

        // Review starts at the live line. One step back reaches "你", a further step reports
        // AT_OLDEST, and two steps forward return to live.
        assertEquals(TranscriptReviewOutcome.MOVED, session.previous().outcome)
        assertEquals("你", session.currentUpdate().review!!.line.text)
        assertEquals(TranscriptReviewOutcome.AT_OLDEST, session.previous().outcome)
        assertEquals(TranscriptReviewOutcome.MOVED, session.next().outcome)
        assertEquals(TranscriptReviewOutcome.RETURNED_TO_LIVE, session.next().outcome)

        session.previous()
        // Review is re-entered at the current clock value. At 29 999 ms expiry gives null, and at
        // 30 000 ms it returns an update with no review.
        now += 29_999
        assertNull(session.expireReviewIfNeeded())
        now += 1
        assertNull(session.expireReviewIfNeeded()!!.review)
    }

    @Test
    fun eachFailureKindIsReported() {
        // An engine that refuses to start is expected to yield ENGINE_START.
        val refused = controller(FedAudio(ShortArray(0))) { FakeEngine(starts = false) }.currentSession()
        assertFalse(refused.start())
        assertEquals(RecognitionFailure.ENGINE_START, refused.currentUpdate().failure)

        // A refusing audio source yields MICROPHONE_START, even though the engine would start.
        val deaf = controller(FedAudio(ShortArray(0), starts = false)) { FakeEngine() }.currentSession()
        assertFalse(deaf.start())
        assertEquals(RecognitionFailure.MICROPHONE_START, deaf.currentUpdate().failure)

        val engine = FakeEngine()
        val failing = controller(FedAudio(ShortArray(0))) { engine }.currentSession()
        assertTrue(failing.start())
        // A recoverable engine error leaves the session LISTENING. Only an unrecoverable one sets
        // ENGINE_RUNTIME.
        engine.listener!!(AsrEvent.Error("x", recoverable = true))
        assertEquals(RecognitionState.LISTENING, failing.currentUpdate().state)
        engine.listener!!(AsrEvent.Error("x", recoverable = false))
        assertEquals(RecognitionFailure.ENGINE_RUNTIME, failing.currentUpdate().failure)
    }

    @Test
    fun aBlockedSessionDoesNotStart() {
        val engine = FakeEngine()
        val session = controller(FedAudio(ShortArray(0))) { engine }.currentSession()
        // A blocked session's start fails before reaching the engine, so the listener stays null
        // and no update is published.
        session.blockStarting()
        val before = updates.size
        assertFalse(session.start())
        assertNull(engine.listener)
        assertEquals(before, updates.size)
    }

    @Test
    fun switchOutcomes() {
        val switching = controller(FedAudio(ShortArray(0))) { FakeEngine() }
        assertEquals(ModelSwitchStatus.UNCHANGED, switching.switchTo(AsrModel.SENSEVOICE).status)
        assertEquals(ModelSwitchResult(ModelSwitchStatus.SWITCHED, AsrModel.PARAFORMER_SMALL), switching.switchTo(AsrModel.PARAFORMER_SMALL))
        assertTrue(switching.currentSession().start())

        // Only SENSEVOICE gets a working engine, so the switch is rolled back to it and the
        // session can still start.
        val rolling = controller(FedAudio(ShortArray(0))) { FakeEngine(starts = it == AsrModel.SENSEVOICE) }
        assertEquals(ModelSwitchResult(ModelSwitchStatus.ROLLED_BACK, AsrModel.SENSEVOICE), rolling.switchTo(AsrModel.PARAFORMER_SMALL))
        assertTrue(rolling.currentSession().start())

        // This engine fails to start and never reports stopping within the timeout. That blocks
        // the controller for good, so sessions cannot start and later switches stay BLOCKED.
        val stuck = object : AsrEngine by FakeEngine(starts = false) {
            override fun awaitStopped(timeoutMs: Long) = false
        }
        val blocked = controller(FedAudio(ShortArray(0))) { if (it == AsrModel.SENSEVOICE) FakeEngine() else stuck }
        assertEquals(ModelSwitchStatus.BLOCKED, blocked.switchTo(AsrModel.PARAFORMER_SMALL).status)
        assertTrue(blocked.isPermanentlyBlocked())
        assertFalse(blocked.currentSession().start())
        assertEquals(ModelSwitchStatus.BLOCKED, blocked.switchTo(AsrModel.PARAFORMER_SMALL).status)
    }
}
