package app.runtime

/**
 * A turn/start that the turn registry refused because the previous turn of the task is still
 * stopping; nothing is tracked for it.
 */
object TurnStoppingResult : BaseFailure() {
    override fun toString(): String = "TurnStopping"
}
