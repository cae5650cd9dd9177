/*
 * Checks the process-wide bookkeeping that decides which registered session may start and which
 * switch token is current. Registration, a switch's begin, success and finish, and blockStarts are
 * applied in order to one state, and each assertion fixes what canStart, beginSwitch and
 * ownsSwitch answer after that step.
 */
package com.sellavia.talkhelper.session

import com.sellavia.talkhelper.asr.AsrModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecognitionProcessStateTest {
    @Test
    fun aSwitchStalesOtherRegistrationsAndOldTokens() {
        val state = RecognitionProcessState()
        val first = state.registerSession(AsrModel.SENSEVOICE)
        assertTrue(state.canStart(first))
        // Only the first registration may start; a later one cannot.
        assertFalse(state.canStart(state.registerSession(AsrModel.PARAFORMER_SMALL)))

        val token = state.beginSwitch()!!
        // A second switch cannot begin while one runs, and beginning a switch makes the earlier
        // registration stale.
        assertNull(state.beginSwitch())
        assertFalse(state.canStart(first))
        val next = state.registerSession(AsrModel.PARAFORMER_SMALL)
        state.markSwitchSuccess(AsrModel.PARAFORMER_SMALL, next)
        state.finishSwitch(token)
        assertTrue(state.canStart(next))
        assertFalse(state.canStart(first))

        val later = state.beginSwitch()!!
        // Finishing with an old token leaves the later switch owned.
        state.finishSwitch(token)
        assertTrue(state.ownsSwitch(later))
        state.finishSwitch(later)
        state.blockStarts()
        assertNull(state.beginSwitch())
        assertFalse(state.canStart(next))
    }
}
