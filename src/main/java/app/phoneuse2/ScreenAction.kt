package app.phoneuse2

/** Read the screen. */
object ScreenAction : PhoneAction {
    override val type = ActionKind.SCREEN
}
