package app.phoneuse

/** Why the app is brought back to the front after phone use. */
enum class ReturnReason {
    AWAITING_USER,
    TASK_FINISHED,
    TASK_FAILED
}
