/*
 * Default millisecond values for utterance length cap, partial-decode window and pre-roll.
 */
@file:JvmName("SpeechSegmentCoordinatorKt")

package com.sellavia.talkhelper.asr

internal const val DEFAULT_MAX_UTTERANCE_MS = 8_000L
internal const val DEFAULT_PARTIAL_WINDOW_MS = 4_000L
internal const val DEFAULT_PRE_ROLL_MS = 500L
