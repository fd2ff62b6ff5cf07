package app.adb.transport

/** State of the app's link to the shell-uid helper host. */
enum class HostState {
    IDLE,
    CONNECTING,
    ACTIVE,
    DEGRADED,
    STOPPED,
}
