package app.watchdog

/** What a watchdog watches: it is flagged [timedOut] when the watchdog's period runs out. */
class WatchdogOwner {
    @JvmField var timedOut = false
}
