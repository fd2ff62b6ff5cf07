package app.phoneuse2

/** Press the named key. */
data class KeyAction(val key: String) : PhoneAction {
    override val type = ActionKind.KEY
}
