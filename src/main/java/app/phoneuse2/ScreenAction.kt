package app.phoneuse2

/** Read the screen; with [shot] a screenshot is asked for as well. */
data class ScreenAction(val shot: Boolean = false) : PhoneAction {
    override val type = ActionKind.SCREEN
}
