/*
 * Lifecycle phases carried as the state of each recognition update.
 */
package com.sellavia.talkhelper.session

enum class RecognitionState {
    IDLE, STARTING, LISTENING, STOPPING, ERROR
}
