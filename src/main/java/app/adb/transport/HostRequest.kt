package app.adb.transport

/**
 * Asks the helper to bring [component] to the front with `am start`, for [purpose]; [detail] is
 * the conversation it returns to, and [reason] why.
 */
class HostRequest(
    val component: String,
    val reason: Any?,
    val detail: String?,
    val purpose: ForegroundKind,
)

/** The outcome of a [HostRequest]; [failure] is null when the start went out. */
class HostResult(val failure: ErrorCode?)

/** What the host reports of itself: its generation, state, the helper's build and its last error. */
class HostStatus(val epoch: Long, val state: HostState, val build: BuildInfo?, val code: ErrorCode?)

/** A helper request that failed, with the [code] the helper or the link gave. */
class HostException(val code: ErrorCode, message: String? = null) : java.io.IOException(message ?: code.name)
