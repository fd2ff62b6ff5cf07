package app.notice

/** A capsule parked while it is detached, and whether re-adding it is blocked. */
class ViewSlot {
    @JvmField var value: Any? = null
    @JvmField var blocked: Boolean = false
}
