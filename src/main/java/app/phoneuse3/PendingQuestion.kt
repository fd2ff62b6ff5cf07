package app.phoneuse3

/**
 * A pending question and the alert it belongs to.
 */
data class PendingQuestion(
    val identity: PhoneUseAlertIdentity,
    val questionId: String,
    val requestId: String,
)
