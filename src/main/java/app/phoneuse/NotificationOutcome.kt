package app.phoneuse

/** A return's outcome, and whether the app itself was started directly. */
data class NotificationOutcome(val decision: NotificationDecision, val directStart: Boolean)
