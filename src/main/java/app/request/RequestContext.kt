package app.request

import app.window.WindowProvider

/**
 * The time window of one admitted phone request ([WindowProvider]) built from the IPC admission's
 * arguments: its arrival, its timeout and the peer-gone check (a `() -> Boolean` the connection
 * hands in). [clock] is the router's clock the window is later read against; WindowProvider takes
 * the current time at each read, so it is not kept.
 */
@Suppress("UNUSED_PARAMETER")
fun RequestContext(arrivalMillis: Long, timeoutMillis: Long, peerGone: Function0<*>, clock: () -> Long): WindowProvider =
    WindowProvider(arrivalMillis, timeoutMillis) { peerGone.invoke() as Boolean }
