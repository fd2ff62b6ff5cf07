package app.transcode

/** The kind of a reply line, written as its `event` field. */
enum class AccessDecision(val wire: String) {
    ACCEPTED("accepted"),
    PROGRESS("progress"),
    RESULT("result"),
    ERROR("error"),
}
