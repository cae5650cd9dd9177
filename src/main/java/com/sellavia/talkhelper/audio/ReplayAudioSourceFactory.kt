package com.sellavia.talkhelper.audio

import android.content.Context

/**
 * Always yields null, so callers must cope with having no replay source.
 */
object ReplayAudioSourceFactory {
    fun create(
        context: Context,
        requestedPath: String,
    ): AudioSource? {
        return null
    }
}
