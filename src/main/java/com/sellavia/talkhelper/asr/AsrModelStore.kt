/*
 * Persists the model choice in a private SharedPreferences file by wiring AsrModelPreference to
 * read and write one string key.
 */
package com.sellavia.talkhelper.asr

import android.content.Context

class AsrModelStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val selection = AsrModelPreference(
        readKey = { prefs.getString(KEY_MODEL, null) },
        writeKey = { key -> prefs.edit().putString(KEY_MODEL, key).apply() }
    )

    fun load(is64Bit: Boolean): AsrModel = selection.load(is64Bit)
    fun save(model: AsrModel) = selection.save(model)

    private companion object {
        const val PREFERENCES_NAME = "asr_model"
        const val KEY_MODEL = "model"
    }
}
