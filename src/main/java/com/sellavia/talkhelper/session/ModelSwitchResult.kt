/*
 * Pairs a switch outcome status with the model in effect afterward.
 */
package com.sellavia.talkhelper.session

import com.sellavia.talkhelper.asr.AsrModel

data class ModelSwitchResult(
    val status: ModelSwitchStatus,
    val model: AsrModel,
)
