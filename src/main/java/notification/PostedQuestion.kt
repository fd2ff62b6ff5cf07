package notification

/** The return notification posted for a question, under [requestId]. */
data class PostedQuestion(val candidate: ReturnCandidate, val questionId: String, val requestId: String)
