package com.sellavia.talkhelper.session

/** Opaque owner of the in-progress switch. Only its current owner may finish it. */
internal class RecognitionSwitchToken internal constructor(internal val id: Long)
