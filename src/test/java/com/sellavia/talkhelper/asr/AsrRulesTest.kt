package com.sellavia.talkhelper.asr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AsrRulesTest {
    @Test
    fun soundCatalogKeepsThresholdsAndPrefersTheStrongestMatch() {
        assertNull(SoundCaptionCatalog.match(listOf(SoundTag("Music", 0.77f))))
        assertEquals("[音乐]", SoundCaptionCatalog.match(listOf(SoundTag("Laughter", 0.75f), SoundTag("Music", 0.80f)))!!.caption)
        assertEquals("[笑声]", SoundCaptionCatalog.match(listOf(SoundTag("Belly laugh", 0.9f), SoundTag("Music", 0.9f)))!!.caption)
        assertNull(SoundCaptionCatalog.match(emptyList()))
    }

    @Test
    fun modelPreferenceFallsBackToTheDeviceDefault() {
        var stored: String? = "unknown"
        val preference = AsrModelPreference({ stored }, { stored = it })
        assertEquals(AsrModel.SENSEVOICE, preference.load(is64Bit = true))
        assertEquals(AsrModel.PARAFORMER_SMALL, preference.load(is64Bit = false))
        preference.save(AsrModel.PARAFORMER_SMALL)
        assertEquals(AsrModel.PARAFORMER_SMALL, preference.load(is64Bit = true))
    }
}
