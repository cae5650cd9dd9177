/*
 * Describes one activity by its package and class name, with its enabled and exported flags.
 */
package com.sellavia.talkhelper

data class HomeActivityCandidate(
    val packageName: String,
    val className: String,
    val enabled: Boolean,
    val exported: Boolean
)
