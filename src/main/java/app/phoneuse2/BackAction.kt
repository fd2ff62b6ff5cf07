package app.phoneuse2

/** Go back, as the system back key does. */
object BackAction : PhoneAction {
    override val type = ActionKind.BACK
}
