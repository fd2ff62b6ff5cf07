package app.runtime

/**
 * A stdin line that is not a trackable turn/start request (no task or client id, not JSON, another
 * method, no usable id or threadId); it is written without turn tracking.
 */
object TurnStartIgnored : BaseFailure() {
    override fun toString(): String = "TurnStartIgnored"
}
