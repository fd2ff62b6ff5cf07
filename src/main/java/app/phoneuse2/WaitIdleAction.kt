package app.phoneuse2

/** Wait until the screen stops changing, for at most the given time. */
data class WaitIdleAction(val timeoutMillis: Long) : PhoneAction {
    override val type = ActionKind.WAIT_IDLE
}
