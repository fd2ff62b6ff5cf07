package app.runtime

/**
 * Slot audit outcome: the slot is free or its owner is really running, so nothing was changed.
 */
object SlotClean : JobIndex {
    override fun toString(): String = "SlotClean"
}
