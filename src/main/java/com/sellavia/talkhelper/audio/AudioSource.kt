/*
 * Starts delivering 16-bit PCM chunks to a callback until stop is called.
 */
package com.sellavia.talkhelper.audio

interface AudioSource {
    fun start(onPcm16: (ShortArray) -> Unit): Boolean
    fun stop()
}
