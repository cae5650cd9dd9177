/*
 * Holds the one RecognitionProcessState shared by the whole process.
 */
package com.sellavia.talkhelper.session

internal object RecognitionProcessStateHolder {
    val state = RecognitionProcessState()
}
