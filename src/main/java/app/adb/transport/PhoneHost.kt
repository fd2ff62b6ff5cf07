package app.adb.transport

/**
 * The app's link to the shell-uid helper. Every field below is guarded by [stateLock].
 *
 * @param clock the time in milliseconds used for acks and request budgets
 * @param timeSource true while the heartbeat loop should keep running
 */
class PhoneHost(
    @JvmField val clock: () -> Long,
    @JvmField val timeSource: () -> Boolean,
) : HostEngine() {
    @JvmField
    var state: HostState = HostState.IDLE

    // Time of the last ack from the helper, by [clock].
    @JvmField
    var lastAckMillis: Long = 0L

    // The route of the active session; null while no session is active.
    @JvmField
    var activeRoute: Route? = null

    override fun state(): HostState = synchronized(stateLock) { state }

    /** How the active session is reached, and the key it shares with the helper, if any. */
    class Route(val mode: HostSession, val sessionKey: ByteArray?)
}
