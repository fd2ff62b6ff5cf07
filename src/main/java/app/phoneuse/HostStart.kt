package app.phoneuse

/** What asking the helper host to start the app gave. */
enum class HostStart {
    QUEUED,
    ALREADY_RUNNING,
    FAILED,
}
