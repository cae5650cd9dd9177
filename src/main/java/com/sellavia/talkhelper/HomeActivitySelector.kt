/*
 * Filters out candidates from this app's own package, disabled or unexported entries, and class
 * names ending in .FallbackHome. The remaining candidates keep their input order.
 */
package com.sellavia.talkhelper

object HomeActivitySelector {
    fun select(candidates: List<HomeActivityCandidate>, ownPackageName: String): List<HomeActivityCandidate> {
        return candidates.filterNot { candidate ->
            candidate.packageName == ownPackageName ||
                !candidate.enabled ||
                !candidate.exported ||
                candidate.className.endsWith(".FallbackHome")
        }
    }
}
