package state

/** How the helper answered the app's heartbeats lately. */
enum class AckState {
    /** No heartbeat sent yet. */
    NONE,
    /** A heartbeat is out and not answered yet. */
    PENDING,
    /** The last heartbeat was answered in time. */
    ACKED,
    /** No answer for longer than the ack timeout. */
    STALE,
}
