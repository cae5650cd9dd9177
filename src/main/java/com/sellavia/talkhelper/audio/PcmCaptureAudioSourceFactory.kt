/*
 * Callers get back the same instance they pass in, so stopping either reference stops the same
 * capture.
 */
package com.sellavia.talkhelper.audio

import android.content.Context

/**
 * Returns the given source unchanged.
 */
object PcmCaptureAudioSourceFactory {
    fun create(
        context: Context,
        source: AudioSource,
        requestedPath: String,
    ): AudioSource {
        return source
    }
}
