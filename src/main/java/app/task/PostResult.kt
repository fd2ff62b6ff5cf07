package app.task

/** The result of posting a notification. */
enum class PostResult {
    POSTED,
    UPDATED,
    NOT_POSTED
}
