/*
 * Lists the four outcomes a model switch reports to its caller.
 */
package com.sellavia.talkhelper.session

enum class ModelSwitchStatus {
    UNCHANGED,
    SWITCHED,
    ROLLED_BACK,
    BLOCKED,
}
