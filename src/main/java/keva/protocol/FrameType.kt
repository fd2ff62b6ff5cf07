package keva.protocol

/**
 * The kinds of frame on the link between the app and its shell-uid helper. [controlJson] types
 * carry one UTF-8 JSON object; the others carry raw bytes. A payload is 1 to [maxPayloadSize]
 * bytes. The wire carries the ordinal, so the order is part of the protocol.
 */
enum class FrameType(val controlJson: Boolean, val maxPayloadSize: Int) {
    /** App to helper: the link is alive; answered with [ACK]. */
    HEARTBEAT(true, 1024),
    /** App to helper: one operation, `{"op": ..., "budgetMs": ...}` and its arguments. */
    REQUEST(true, 256 * 1024),
    /** App to helper: give up the request with the frame's request id. */
    CANCEL(true, 1024),
    /** Helper to app: the result of a request. */
    RESPONSE(true, 8 * 1024 * 1024),
    /** Helper to app: a long request is still making progress. */
    PROGRESS(true, 4 * 1024),
    /** App to helper: end the helper, `{"reason": ...}`. */
    SHUTDOWN(true, 1024),
    /** Helper to app: a request failed, `{"code": ErrorCode name, "message": ...}`. */
    ERROR(true, 16 * 1024),
    /** Helper to app: answers a [HEARTBEAT]. */
    ACK(true, 1024),
    /** Helper to app, first frame: its generation, build and session key. */
    READY(true, 4 * 1024),
    /** Helper to app: binary data of a request, such as a screenshot. */
    DATA(false, 16 * 1024 * 1024),
}
