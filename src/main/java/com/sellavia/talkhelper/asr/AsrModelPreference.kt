/*
 * Loads the model from a stored key, falling back to the bitness default when the key is absent or
 * unrecognized.
 */
package com.sellavia.talkhelper.asr

class AsrModelPreference(
    private val readKey: () -> String?,
    private val writeKey: (String) -> Unit
) {
    fun load(is64Bit: Boolean): AsrModel =
        AsrModel.fromKey(readKey()) ?: AsrModel.defaultFor(is64Bit)
    fun save(model: AsrModel) = writeKey(model.key)
}
