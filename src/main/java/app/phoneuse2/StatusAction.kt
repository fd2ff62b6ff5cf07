package app.phoneuse2

/** Report whether the phone can take commands, and why not. */
object StatusAction : PhoneAction {
    override val type = ActionKind.STATUS
}
