package app.adb.transport

/** Why the helper brings the app to the front: a finished task, or a request for the user's attention. */
enum class ForegroundKind {
    RETURN,
    ATTENTION,
}
