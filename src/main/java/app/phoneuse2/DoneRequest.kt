package app.phoneuse2

/** End the phone task. */
object DoneRequest : PhoneAction {
    override val type = ActionKind.DONE
}
