/*
 * Growable float buffer in which size counts the valid samples and slots past it hold stale
 * values.
 */
package com.sellavia.talkhelper.asr

class FloatArrayAccumulator {
    var size: Int = 0
        private set
    /**
     * Starting capacity is 16_000 samples.
     */
    private var values = FloatArray(16_000)

    fun append(newValues: FloatArray) {
        ensureCapacity(size + newValues.size)
        newValues.copyInto(values, destinationOffset = size)
        size += newValues.size
    }

    fun toArray(): FloatArray = values.copyOf(size)
    fun toTrailingArray(maxSamples: Int): FloatArray {
        val copied = minOf(size, maxSamples)
        return values.copyOfRange(size - copied, size)
    }
    fun toLeadingArray(maxSamples: Int): FloatArray = values.copyOf(minOf(size, maxSamples))

    /**
     * Shifts the remaining samples to the front in place; a count of zero or less does nothing,
     * and one at or above size clears.
     */
    fun dropLeading(count: Int) {
        if (count <= 0) return
        if (count >= size) {
            clear()
            return
        }
        values.copyInto(values, destinationOffset = 0, startIndex = count, endIndex = size)
        size -= count
    }
    /**
     * startIndex must be between 0 and size.
     */
    fun copyFrom(startIndex: Int): FloatArray = values.copyOfRange(startIndex, size)
    /**
     * Replaces the backing array with an exactly sized copy, so the next append reallocates.
     */
    fun retainTrailing(maxSamples: Int) {
        if (size <= maxSamples) return
        val retained = values.copyOfRange(size - maxSamples, size)
        values = retained
        size = retained.size
    }
    /**
     * Keeps capacity; old values are simply ignored.
     */
    fun clear() { size = 0 }

    private fun ensureCapacity(required: Int) {
        if (required <= values.size) return
        var nextCapacity = values.size
        // Doubles until the request fits, e.g. 16_000 holding 15_000 plus 5_000 more grows to
        // 32_000.
        while (nextCapacity < required) nextCapacity *= 2
        values = values.copyOf(nextCapacity)
    }
}
