package app.watchdog

/**
 * Time a watchdog has run since it last fired ([elapsedMs]); [ownerRef] leads to the owner it marks
 * as timed out.
 */
class WatchdogTimer(owner: WatchdogOwner) {
    @JvmField val ownerRef = OwnerRef(owner)
    @JvmField var elapsedMs = 0L

    /** The timer's link to what it watches. */
    class OwnerRef(@JvmField val owner: Any?)
}
