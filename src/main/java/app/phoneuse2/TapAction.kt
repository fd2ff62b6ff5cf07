package app.phoneuse2

/** Tap the screen at the given point. */
data class TapAction(val x: Int, val y: Int) : PhoneAction {
    override val type = ActionKind.TAP
}
