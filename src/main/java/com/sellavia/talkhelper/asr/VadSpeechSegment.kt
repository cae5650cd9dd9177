/*
 * Audio of one drained segment, decoded when no local utterance audio exists.
 */
package com.sellavia.talkhelper.asr

internal data class VadSpeechSegment(val samples: FloatArray)
