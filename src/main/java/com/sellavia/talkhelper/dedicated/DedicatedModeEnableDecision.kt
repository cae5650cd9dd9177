/*
 * Decides whether dedicated mode may be turned on: a secure device lock blocks it; otherwise it is
 * allowed and records whether the home role is already held.
 */
package com.sellavia.talkhelper.dedicated

sealed class DedicatedModeEnableDecision {
    data class Allowed(val roleHeld: Boolean) : DedicatedModeEnableDecision()
    object BlockedBySecureLock : DedicatedModeEnableDecision()

    companion object {
        fun evaluate(
            deviceSecure: Boolean,
            roleHeld: Boolean
        ): DedicatedModeEnableDecision = if (deviceSecure) {
            BlockedBySecureLock
        } else {
            Allowed(roleHeld = roleHeld)
        }
    }
}
