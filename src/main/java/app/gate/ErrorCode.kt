package app.gate

/**
 * Why the phone-use gate held a command back: the name goes back to the client as the helper
 * field of the refusal.
 */
enum class ErrorCode {
    GATE_DISABLED,
    STALE_GENERATION,
    LOCKED,
    HELPER_UNAVAILABLE,
    /** The phone was not ready within the request's deadline. */
    E_PHONE_14,
    /** The phone-use session or its client was gone before the phone was ready. */
    E_PHONE_28,
    /** The task was cancelled (its finish claim was lost, or its session was stopped). */
    CANCELLED,
}
