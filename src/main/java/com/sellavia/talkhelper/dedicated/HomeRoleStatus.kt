/*
 * Stages of the home role request; constants are stored by name, so renaming one makes stored
 * values load as NOT_REQUESTED.
 */
package com.sellavia.talkhelper.dedicated

enum class HomeRoleStatus {
    NOT_REQUESTED,
    PENDING,
    DENIED,
    HELD,
    LOST
}
