// Stand-in for a piece of the closed AMap location SDK (its event tracker), which no registry here serves.
package tracking

/** Takes the engine's tracking events; [owner] is what it tracks for. */
interface Tracker {
    val owner: Any?

    fun handle(event: TrackerEvent)

    fun refresh()
}

/** One tracking event. */
interface TrackerEvent
