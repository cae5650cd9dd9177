/*
 * Checks three dedicated-mode rules: how reconciling with whether the home role is still held
 * changes the stored status, how the preferences store reads a status it does not recognise, and
 * which home activities the selector keeps. Each test builds its inputs directly and compares
 * whole values with assertEquals.
 */
package com.sellavia.talkhelper.dedicated

import com.sellavia.talkhelper.HomeActivityCandidate
import com.sellavia.talkhelper.HomeActivitySelector
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DedicatedModeRulesTest {
    @Test
    fun reconcileMarksOnlyAHeldRoleAsLost() {
        // Only a state whose role was held becomes LOST when the role is gone. A DENIED state
        // stays DENIED, and it becomes HELD once the role is held.
        val held = DedicatedModeState().enable(roleHeld = true)
        assertEquals(HomeRoleStatus.LOST, held.reconcileRoleHeld(false).homeRoleStatus)
        val denied = DedicatedModeState().requestFinished(roleHeld = false)
        assertEquals(HomeRoleStatus.DENIED, denied.reconcileRoleHeld(false).homeRoleStatus)
        assertEquals(HomeRoleStatus.HELD, denied.reconcileRoleHeld(true).homeRoleStatus)
        // A default state is expected back unchanged even when the role is held, so reconciling
        // does not move it to HELD.
        assertEquals(DedicatedModeState(), DedicatedModeState().reconcileRoleHeld(true))
    }

    @Test
    fun storeFallsBackOnAnUnknownStatus() {
        val app = RuntimeEnvironment.getApplication()
        // This writes the same preferences file and keys that load reads, and commit finishes the
        // write before load runs. "GONE" matches no HomeRoleStatus, so load keeps enabled and
        // falls back to NOT_REQUESTED.
        app.getSharedPreferences("dedicated_mode", 0).edit().putBoolean("enabled", true).putString("home_role_status", "GONE").commit()
        assertEquals(DedicatedModeState(true, HomeRoleStatus.NOT_REQUESTED), DedicatedModeStore(app).load())
    }

    @Test
    fun selectorDropsOwnDisabledUnexportedAndFallbackHomes() {
        val keep = HomeActivityCandidate("b.launcher", "b.Home", enabled = true, exported = true)
        val candidates = listOf(
            HomeActivityCandidate("own", "own.Main", true, true),
            HomeActivityCandidate("c", "c.Home", enabled = false, exported = true),
            HomeActivityCandidate("d", "d.Home", enabled = true, exported = false),
            HomeActivityCandidate("settings", "settings.FallbackHome", true, true),
            keep,
        )
        // Four candidates are dropped: the one whose package equals the given own package, a
        // disabled one, an unexported one, and the one whose class is FallbackHome.
        assertEquals(listOf(keep), HomeActivitySelector.select(candidates, "own"))
    }
}
