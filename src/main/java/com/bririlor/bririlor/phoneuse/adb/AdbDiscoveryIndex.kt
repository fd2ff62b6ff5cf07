package com.bririlor.bririlor.phoneuse.adb

// Tracks discovered names of one service type, each with its own generation
// number; at most 32 names are tracked.
internal class AdbDiscoveryIndex(private val service: AdbService) {
    private val appearances = LinkedHashMap<String, Long>()
    private var nextGeneration = 0L
    private var closed = false

    /**
     * Compares the type without its leading or trailing '.'; a null type never matches.
     */
    private fun matches(type: String?): Boolean =
        type?.trim('.') == service.normalisedType()

    /**
     * A name that was lost and added again gets a new generation, so callbacks holding the old one
     * are rejected.
     */
    fun accepts(name: String, generation: Long, type: String?): Boolean =
        !closed && matches(type) && appearances[name] == generation

    fun add(name: String?, type: String?): Boolean {
        // Duplicates, nulls, other types and names beyond 32 are ignored.
        if (closed || name == null || !matches(type) || name in appearances ||
            appearances.size >= 32
        ) return false
        appearances[name] = ++nextGeneration
        return true
    }

    fun close() {
        closed = true
        appearances.clear()
    }

    fun generation(name: String?): Long? = name?.let(appearances::get)

    fun lost(name: String?) {
        if (name != null) appearances.remove(name)
    }
}
