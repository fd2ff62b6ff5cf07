package app.notice

/** What the agent does between gestures, shown as the capsule's text while it works. */
enum class GestureMode {
    NONE,
    READING_SCREEN,
    WAITING_FOR_MODEL,
}
