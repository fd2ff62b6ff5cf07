package app.phoneuse2

/** Wait the given time before the next command. */
data class WaitAction(val millis: Long) : PhoneAction {
    override val type = ActionKind.WAIT
}
