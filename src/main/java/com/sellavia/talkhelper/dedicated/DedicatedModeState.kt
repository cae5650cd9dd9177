/*
 * Immutable record of whether dedicated mode is on and where the home role request stands; each
 * transition returns a new copy, and disable resets both fields to their defaults.
 */
package com.sellavia.talkhelper.dedicated

data class DedicatedModeState(
    val enabled: Boolean = false,
    val homeRoleStatus: HomeRoleStatus = HomeRoleStatus.NOT_REQUESTED
) {
    fun enable(roleHeld: Boolean): DedicatedModeState = copy(
        enabled = true,
        homeRoleStatus = if (roleHeld) HomeRoleStatus.HELD else HomeRoleStatus.PENDING
    )

    fun requestStarted(): DedicatedModeState = copy(
        enabled = true,
        homeRoleStatus = HomeRoleStatus.PENDING
    )

    fun requestFinished(roleHeld: Boolean): DedicatedModeState = copy(
        enabled = true,
        homeRoleStatus = if (roleHeld) HomeRoleStatus.HELD else HomeRoleStatus.DENIED
    )

    /**
     * Acts only while enabled: a held role becomes HELD from any status, and a missing role
     * becomes LOST only if it was HELD, so PENDING or DENIED stay unchanged.
     */
    fun reconcileRoleHeld(roleHeld: Boolean): DedicatedModeState {
        if (!enabled) return this
        if (roleHeld) {
            return copy(enabled = true, homeRoleStatus = HomeRoleStatus.HELD)
        }
        if (homeRoleStatus == HomeRoleStatus.HELD) {
            return copy(enabled = true, homeRoleStatus = HomeRoleStatus.LOST)
        }
        return this
    }

    fun disable(): DedicatedModeState = DedicatedModeState()
}
