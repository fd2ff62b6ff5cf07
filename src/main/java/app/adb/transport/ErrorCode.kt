package app.adb.transport

/**
 * Why a helper-link operation failed. The helper sends the name in ERROR frames; the app also
 * records it as the host's last error.
 */
enum class ErrorCode {
    /** A frame broke the protocol. */
    PROTOCOL_ERROR,
    /** A frame or an answer was larger than its limit. */
    REQUEST_LIMIT_EXCEEDED,
    /** The request's arguments were refused. */
    BAD_REQUEST,
    /** The helper is not linked or stopped answering. */
    HELPER_UNAVAILABLE,
    /** The request's budget ran out first. */
    TIMEOUT,
    /** The request was given up. */
    CANCELLED,
    /** Another request of the same kind is running. */
    BUSY,
    /** The helper has no such operation. */
    UNSUPPORTED_OP,
    /** The operation ran and failed. */
    FAILED,
    /** The app was already in front when asked to come back. */
    ALREADY_FOREGROUND,
    /** The app's screen was already visible. */
    ALREADY_VISIBLE,
    /** Nothing had to be done. */
    NOT_NEEDED,
}
