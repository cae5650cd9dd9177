/*
 * Persists DedicatedModeState in private shared preferences as an enabled flag plus the status's
 * enum name, and rebuilds it on load.
 */
package com.sellavia.talkhelper.dedicated

import android.content.Context
import android.content.SharedPreferences

class DedicatedModeStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun load(): DedicatedModeState {
        val enabled = preferences.getBoolean(KEY_ENABLED, false)
        // A disabled flag ignores any stored status and returns the default state.
        if (!enabled) return DedicatedModeState()
        // A missing or unrecognised status name falls back to NOT_REQUESTED instead of throwing.
        val status = preferences.getString(KEY_HOME_ROLE_STATUS, null)
            ?.let { stored -> runCatching { HomeRoleStatus.valueOf(stored) }.getOrNull() }
            ?: HomeRoleStatus.NOT_REQUESTED
        return DedicatedModeState(enabled = true, homeRoleStatus = status)
    }

    fun save(state: DedicatedModeState) {
        // Both keys go into one edit, so they are applied together.
        preferences.edit()
            .putBoolean(KEY_ENABLED, state.enabled)
            .putString(KEY_HOME_ROLE_STATUS, state.homeRoleStatus.name)
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "dedicated_mode"
        const val KEY_ENABLED = "enabled"
        const val KEY_HOME_ROLE_STATUS = "home_role_status"
    }
}
