/*
 * Names three recognition failure kinds: engine start, microphone start, and runtime.
 */
package com.sellavia.talkhelper.session

enum class RecognitionFailure {
    ENGINE_START,
    MICROPHONE_START,
    ENGINE_RUNTIME,
}
