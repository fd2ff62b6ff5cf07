package app.window

import app.gate.ErrorCode

/**
 * The time window of one phone request: when it arrived, how long its client waits, and whether
 * the client has gone away.
 */
class WindowProvider(
    val arrivalMillis: Long,
    val timeoutMillis: Long,
    private val peerGone: () -> Boolean,
) {
    /** Why the request can no longer be sent at [nowMillis], or null while it still can. */
    fun failureFor(nowMillis: Long): ErrorCode? = when {
        peerGone() -> ErrorCode.E_PHONE_28
        nowMillis - arrivalMillis >= timeoutMillis -> ErrorCode.E_PHONE_14
        else -> null
    }
}
