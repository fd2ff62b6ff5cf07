package app.task

/**
 * Kind of a task alert. Its [name] is hashed into the alert's notification id, so renaming a value
 * changes the ids.
 */
enum class RequestOp {
    /** The turn finished. */
    DONE,

    /** The turn ended without finishing. */
    INCOMPLETE,
}
