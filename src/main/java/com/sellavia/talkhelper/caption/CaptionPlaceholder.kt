/*
 * Chooses the placeholder from the recognition state. Starting and listening map to their own
 * values, while idle, stopping and error all fall back to ready.
 */
package com.sellavia.talkhelper.caption

import com.sellavia.talkhelper.session.RecognitionState

enum class CaptionPlaceholder {
    READY,
    STARTING,
    LISTENING;

    companion object {
        fun forState(state: RecognitionState): CaptionPlaceholder =
            when (state) {
                RecognitionState.STARTING -> STARTING
                RecognitionState.LISTENING -> LISTENING
                RecognitionState.IDLE,
                RecognitionState.STOPPING,
                RecognitionState.ERROR -> READY
            }
    }
}
