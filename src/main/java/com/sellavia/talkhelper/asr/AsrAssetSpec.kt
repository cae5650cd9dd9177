/*
 * Pairs an asset name with the length it is expected to have.
 */
package com.sellavia.talkhelper.asr

data class AsrAssetSpec(
    val name: String,
    val expectedLength: Long
)
