package app.phoneuse

/** How a return to the app or a turn notice ended. */
enum class NotificationDecision {
    STARTED,
    UNCONFIRMED,
    UNCONFIRMED_NO_NOTIFICATION,
    ALREADY_FOREGROUND,
    NOTIFIED,
    SUPPRESSED,
    NOT_NEEDED,
    FAILED,
}
