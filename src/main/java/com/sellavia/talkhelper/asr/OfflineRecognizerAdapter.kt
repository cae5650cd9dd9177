package com.sellavia.talkhelper.asr

interface OfflineRecognizerAdapter {
    fun recognize(samples: FloatArray): String

    fun release()
}
