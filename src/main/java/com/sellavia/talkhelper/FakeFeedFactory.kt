/*
 * create returns null, so callers must handle getting no fake audio source or engine.
 */
package com.sellavia.talkhelper

internal object FakeFeedFactory {
    fun create(): FakeFeedComponents? = null
}
