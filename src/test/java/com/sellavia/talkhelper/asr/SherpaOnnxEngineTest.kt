/*
 * Runs SherpaOnnxEngine on the app's assets under Robolectric, pushing synthetic tones in
 * 640-sample chunks and reading the reported events only after the engine has stopped. tones
 * builds that PCM and is shared with MainActivityTest.
 */
package com.sellavia.talkhelper.asr

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SherpaOnnxEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The key selects the model, and "missing" names one that cannot load.
     */
    private fun engine(key: String = "sensevoice") = SherpaOnnxEngine(app.assets, key, File(app.filesDir, "engine"))

    private fun run(engine: SherpaOnnxEngine, pcm: ShortArray): List<AsrEvent> {
        // A CopyOnWriteArrayList lets the callback append while the list is read later.
        val events = CopyOnWriteArrayList<AsrEvent>()
        assertTrue(engine.start(AsrConfig()) { events += it })
        // 640 samples is 40 ms at 16 kHz, with a 2 ms pause between chunks.
        pcm.toList().chunked(640).forEach { engine.acceptPcm16(it.toShortArray()); Thread.sleep(2) }
        engine.stop()
        // Events are returned only after awaitStopped confirms the stop within 5 s.
        assertTrue(engine.awaitStopped(5_000))
        return events
    }

    @Test
    fun loudTonesGiveTokensAndAQuietHighToneGivesItsSoundCaption() {
        val engine = engine()
        val events = run(engine, tones(0 to 0.5, 100 to 1.2, 0 to 1.5, 4300 to 2.0, 0 to 1.0))
        assertTrue(events.any { it is AsrEvent.Partial })
        assertEquals(listOf("你"), events.filterIsInstance<AsrEvent.Final>().map { it.text })
        assertEquals(listOf("[音乐]"), events.filterIsInstance<AsrEvent.Sound>().map { it.text })

        // Stopped, the same engine starts again.
        val again = run(engine, tones(0 to 0.3, 200 to 0.8, 0 to 1.0))
        // A second run on the stopped engine gives its own single final.
        assertEquals(listOf("我"), again.filterIsInstance<AsrEvent.Final>().map { it.text })
    }

    @Test
    fun aModelThatCannotLoadGivesANonRecoverableError() {
        val events = mutableListOf<AsrEvent>()
        assertFalse(engine("missing").start(AsrConfig()) { events += it })
        // When the model fails to load, start returns false and the only event is a
        // non-recoverable error.
        assertEquals(false, (events.single() as AsrEvent.Error).recoverable)
    }

    companion object {
        fun tones(vararg parts: Pair<Int, Double>): ShortArray = parts.flatMap { (hz, seconds) ->
            val amplitude = if (hz > 4000) 0.04 else 0.3
            // Each part is seconds × 16,000 samples of a sine at hz.
            List((seconds * 16_000).toInt()) { i -> (amplitude * sin(2 * PI * hz * i / 16_000) * 32767).toInt().toShort() }
        }.toShortArray()
    }
}
