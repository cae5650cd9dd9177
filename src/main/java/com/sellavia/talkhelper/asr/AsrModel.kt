/*
 * Lists the selectable recognition models, each with a stored key and a display label, and picks a
 * default from device bitness.
 */
package com.sellavia.talkhelper.asr

enum class AsrModel(val key: String, val label: String) {
    SENSEVOICE("sensevoice", "标准（SenseVoice，更准）"),
    PARAFORMER_SMALL("paraformer-small", "快速（Paraformer，适合老设备）");

    companion object {
        /**
         * Null or unknown keys give null.
         */
        fun fromKey(key: String?): AsrModel? = values().firstOrNull { it.key == key }
        fun defaultFor(is64Bit: Boolean): AsrModel =
            if (is64Bit) SENSEVOICE else PARAFORMER_SMALL
    }
}
