/*
 * Bundles an AudioSource with an AsrEngine so both can be passed around together.
 */
package com.sellavia.talkhelper

import com.sellavia.talkhelper.asr.AsrEngine
import com.sellavia.talkhelper.audio.AudioSource

internal data class FakeFeedComponents(
    val audioSource: AudioSource,
    val asrEngine: AsrEngine
)
