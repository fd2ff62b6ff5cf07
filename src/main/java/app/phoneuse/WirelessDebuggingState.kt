package app.phoneuse

/** Outcome of turning on Wireless debugging for a recovery attempt, as PhoneUseController reads it. */
enum class WirelessDebuggingState {
    ENABLED,
    NEEDS_APPROVAL,
    GRANT_FAILED,
    REVERTED,
}
