/*
 * capture hands out a token, and isCurrent checks it later. beginSwitch closes the gate and
 * advances the generation, while finishSwitch only reopens the gate.
 */
package com.sellavia.talkhelper.session

/**
 * Generation counter for recognition starts. Beginning a model switch advances the generation, so a
 * token captured before the switch is no longer current afterwards.
 */
internal class RecognitionStartGate {
    private var generation = 0L
    private var switchInProgress = false

    @Synchronized
    fun beginSwitch(): Long {
        switchInProgress = true
        generation++
        return generation
    }

    @Synchronized
    fun finishSwitch() {
        switchInProgress = false
    }

    /** Returns an admission generation, or null while a switch owns the mutation gate. */
    @Synchronized
    fun capture(): Long? = if (switchInProgress) null else generation

    /**
     * Example: capture returns 3, beginSwitch moves the generation to 4, then finishSwitch runs;
     * isCurrent(3) is now false.
     */
    @Synchronized
    fun isCurrent(token: Long): Boolean = !switchInProgress && token == generation
}
