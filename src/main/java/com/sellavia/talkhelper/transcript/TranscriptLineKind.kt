package com.sellavia.talkhelper.transcript

/** Distinguishes sound labels from speech text. */
enum class TranscriptLineKind { SPEECH, SOUND }
