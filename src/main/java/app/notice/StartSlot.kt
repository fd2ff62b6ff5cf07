package app.notice

/** When the cursor's first animation of a session ended (uptime ms); null before that. */
class StartSlot {
    @JvmField var lastStartedAt: Any? = null
}
