/*
 * Counts reserved file-channel slots under one lock, refusing a reservation once the maximum, two
 * by default, is reached.
 */
package com.bririlor.bririlor.phoneuse.shell.server

/**
 * Bounds the number of concurrently active file channels.
 */
class PhoneServerFileChannelSlots(private val maximum: Int = MAX_ACTIVE_CHANNELS) {
    private val lock = Any()
    private var active = 0

    fun count(): Int = synchronized(lock) { active }

    fun reserve(): Boolean = synchronized(lock) {
        if (active >= maximum) return false
        active += 1
        return true
    }

    /**
     * Returns the count held before this release; for example, with two active it returns 2 and
     * leaves 1.
     */
    fun release(): Int = synchronized(lock) {
        return active.also { active -= 1 }
    }

    private companion object {
        const val MAX_ACTIVE_CHANNELS = 2
    }
}
