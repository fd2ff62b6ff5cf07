package app.phoneuse2

/** Swipe from one point of the screen to another over the given time. */
data class SwipeAction(
    val fromX: Int,
    val fromY: Int,
    val toX: Int,
    val toY: Int,
    val durationMillis: Long,
) : PhoneAction {
    override val type = ActionKind.SWIPE
}
