/*
 * The fallback is needed only when the mode is enabled but the home role is not held.
 */
package com.sellavia.talkhelper.dedicated

object DedicatedModeBootDecision {
    fun shouldUseFallback(modeEnabled: Boolean, homeRoleHeld: Boolean): Boolean =
        modeEnabled && !homeRoleHeld
}
