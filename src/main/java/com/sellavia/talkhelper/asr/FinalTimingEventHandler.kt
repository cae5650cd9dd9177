/*
 * Passes only Final events, along with the queue fixed at construction, to the callback; other
 * events are ignored.
 */
package com.sellavia.talkhelper.asr

class FinalTimingEventHandler(
    private val queue: Pcm16WorkQueue,
    private val onFinal: (AsrEvent.Final, Pcm16WorkQueue) -> Unit
) {
    fun handle(event: AsrEvent) {
        if (event is AsrEvent.Final) onFinal(event, queue)
    }
}
