package app.adb.transport

/** Why the helper host is being stopped. */
enum class StopReason {
    USER_STOPPED,
    REPLACED,
    DISABLED,
}
