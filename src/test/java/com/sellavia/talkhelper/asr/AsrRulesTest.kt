/*
 * Plain JUnit checks, run without Robolectric, of the ASR helper rules, each fed literal inputs
 * and compared against exact outputs. They cover the choice of sound caption from tag scores and
 * the model preference with its fallback. They also cover the growable float buffer, the parsing
 * of process status and memory maps, and the PCM work queue with its timing line. The last test
 * checks asset provisioning and cleanup of old model directories.
 */
package com.sellavia.talkhelper.asr

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.RejectedExecutionException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AsrRulesTest {
    @get:Rule
    val temporary = TemporaryFolder()

    @Test
    fun soundCatalogKeepsThresholdsAndPrefersTheStrongestMatch() {
        // Music at 0.77 is expected to give no match at all.
        assertNull(SoundCaptionCatalog.match(listOf(SoundTag("Music", 0.77f))))
        // With laughter at 0.75 and music at 0.80, the music caption is expected.
        assertEquals("[音乐]", SoundCaptionCatalog.match(listOf(SoundTag("Laughter", 0.75f), SoundTag("Music", 0.80f)))!!.caption)
        // With a belly laugh and music both at 0.9, the laughter caption is expected.
        assertEquals("[笑声]", SoundCaptionCatalog.match(listOf(SoundTag("Belly laugh", 0.9f), SoundTag("Music", 0.9f)))!!.caption)
        assertNull(SoundCaptionCatalog.match(emptyList()))
    }

    @Test
    fun modelPreferenceFallsBackToTheDeviceDefault() {
        // An unrecognised stored value falls back by bitness, SenseVoice on 64-bit and Paraformer
        // small otherwise, and a saved choice then wins over the default.
        var stored: String? = "unknown"
        val preference = AsrModelPreference({ stored }, { stored = it })
        assertEquals(AsrModel.SENSEVOICE, preference.load(is64Bit = true))
        assertEquals(AsrModel.PARAFORMER_SMALL, preference.load(is64Bit = false))
        preference.save(AsrModel.PARAFORMER_SMALL)
        assertEquals(AsrModel.PARAFORMER_SMALL, preference.load(is64Bit = true))
    }

    @Test
    fun accumulatorGrowsPastItsCapacityAndDropsFromTheFront() {
        val accumulator = FloatArrayAccumulator()
        accumulator.append(FloatArray(15_000) { it.toFloat() })
        accumulator.append(FloatArray(5_000) { (15_000 + it).toFloat() })
        // Appending 15,000 and then 5,000 values gives 20,000 in order, the last being 19,999.
        assertEquals(19_999f, accumulator.toArray()[19_999])
        assertArrayEquals(floatArrayOf(19_997f, 19_998f, 19_999f), accumulator.toTrailingArray(3), 0f)
        // Dropping 19,998 leaves two values, and asking for five leading ones returns just those
        // two.
        accumulator.dropLeading(19_998)
        assertArrayEquals(floatArrayOf(19_998f, 19_999f), accumulator.toLeadingArray(5), 0f)
        // Keeping the last value and appending two gives 19,999, 1, 2.
        accumulator.retainTrailing(1)
        accumulator.append(floatArrayOf(1f, 2f))
        assertArrayEquals(floatArrayOf(19_999f, 1f, 2f), accumulator.toArray(), 0f)
        // Dropping more than the current size empties the buffer.
        accumulator.dropLeading(5)
        assertEquals(0, accumulator.size)
    }

    @Test
    fun memorySnapshotParsesStatusAndMapsAndClipsToThe32BitLimit() {
        // VmSize has no number, so it parses to null, while VmPeak gives 123,456.
        val status = "Name:\tapp\nVmPeak:   123456 kB\nVmSize:\tabc kB\n"
        // Ranges are hex. 00-10 and 08-20 overlap to cover 0x00 to 0x20, the bad line is skipped,
        // and the gaps are 0x20 to 0x30 (16) and 0x40 to 0xa0 (96).
        val maps = "00-10 r-xp\n08-20 rw-p\nnot a range\n30-40 r--p\na0-b0 r--p\n"
        assertEquals(ProcessMemorySnapshot(123_456, null, 96), parseProcessMemorySnapshot(status, maps))
        // With the limit at 100, the mapping at 0xa0 (160) lies past it, and the expected result
        // is the 16-byte gap.
        assertEquals(16L, parseProcessMemorySnapshot(status, maps, userAddressEndExclusive = 100).largestFreeGapBytes)
        assertEquals(
            "vmPeakKb=unavailable vmSizeKb=unavailable largestFreeGapBytes=unavailable",
            parseProcessMemorySnapshot("", "").asLogFields(),
        )
    }

    @Test
    fun workQueueDrainsInOrderOnceAndReportsTheFirstFailureOnly() {
        val tasks = mutableListOf<Runnable>()
        val seen = mutableListOf<Int>()
        var drained = 0
        // Using tasks::add as the executor only collects posted runnables, so the test decides
        // when the drain runs.
        val queue = Pcm16WorkQueue(tasks::add, { seen += it.size }, { throw it })
        queue.enqueue(ShortArray(3))
        queue.enqueue(ShortArray(2))
        // delayMs is 4,500 - 1,000 - 3,000 = 500, and pendingSamples is the 3 + 2 shorts still
        // queued.
        assertEquals(
            "final audioEndMs=3000 delayMs=500 textLength=2 receivedSamples=16000 pendingSamples=5",
            formatFinalTiming(AsrEvent.Final("你好", 3_000), queue, 1_000, 4_500, 16_000),
        )
        // With empty text and a start of 0, the delay is reported as -1.
        assertTrue(formatFinalTiming(AsrEvent.Final("", 3_000), queue, 0, 4_500, 0).contains("delayMs=-1 "))
        // Only the first close is accepted. Later enqueues and closes return false, and the second
        // close callback never runs.
        assertTrue(queue.close { drained++ })
        assertFalse(queue.enqueue(ShortArray(1)))
        assertFalse(queue.close { drained += 10 })
        // Both chunks and the close share one posted runnable, which consumes them in order and
        // then calls the close callback once.
        tasks.single().run()
        assertEquals(listOf(3, 2), seen)
        assertEquals(1, drained)

        val failures = mutableListOf<Throwable>()
        val failing = Pcm16WorkQueue(tasks::add, { error("decode") }, { failures += it })
        failing.enqueue(ShortArray(1))
        failing.enqueue(ShortArray(1))
        failing.close { drained++ }
        tasks.last().run()
        // The failure is reported once, the close callback does not run (drained stays 1), and the
        // second chunk stays pending.
        assertEquals(1, failures.size)
        assertEquals(1, drained)
        assertTrue(failing.hasPendingAudio())
        // With an executor that rejects, enqueue still returns true and the rejection goes to the
        // failure callback.
        assertTrue(Pcm16WorkQueue({ throw RejectedExecutionException() }, {}, { failures += it }).enqueue(ShortArray(1)))
        assertTrue(failures.last() is RejectedExecutionException)
    }

    @Test
    fun provisionerReusesMatchingFilesRejectsWrongLengthsAndCleanupKeepsTheActiveDirectory() {
        val root = temporary.root
        val active = File(root, SENSE_VOICE_DIRECTORY_NAME)
        val content = mutableMapOf("model.int8.onnx" to ByteArray(4), "tokens.txt" to ByteArray(2))
        val opened = mutableListOf<String>()
        val provisioner = AsrFileProvisioner(
            active,
            { name -> opened += name; ByteArrayInputStream(content.getValue(name)) },
            listOf(AsrAssetSpec("model.int8.onnx", 4), AsrAssetSpec("tokens.txt", 2)),
        )
        // The first provision opens both assets. The second opens nothing, since the files already
        // on disk match their lengths.
        assertEquals(2L, provisioner.provision().tokens.length())
        provisioner.provision()
        assertEquals(listOf("model.int8.onnx", "tokens.txt"), opened)
        File(active, "tokens.txt").delete()
        content["tokens.txt"] = ByteArray(1)
        // A one-byte tokens asset against a spec length of 2 fails, and only the model file is
        // left in the directory.
        assertThrows(IOException::class.java) { provisioner.provision() }
        assertEquals(listOf("model.int8.onnx"), active.list()!!.toList())

        File(root, "sensevoice-old/model.int8.onnx").apply { parentFile!!.mkdirs() }.writeText("old")
        File(root, "other").mkdirs()
        // Cleanup removes the obsolete SenseVoice directory but keeps the active one and the
        // unrelated one.
        cleanupObsoleteSenseVoiceDirectories(root, active)
        assertEquals(setOf(SENSE_VOICE_DIRECTORY_NAME, "other"), root.list()!!.toSet())
    }
}
