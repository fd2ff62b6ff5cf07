package app.task

/**
 * Terminal outcome of a task turn. The bridge passes it by [name], which must match exactly.
 */
enum class PendingKind {
    SUCCEEDED,
    INCOMPLETE,
    USER_STOPPED,
}
