package app.phoneuse2

/** Life of a phone-use task session: ACTIVE until a finish claims it, then FINISHING, then FINISHED. */
enum class SessionState {
    ACTIVE,
    FINISHING,
    FINISHED,
}
