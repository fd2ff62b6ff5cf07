package app.runtime

/** A request that ended neither well nor with a failure code of its own. */
object OtherResult : BaseFailure() {
    override fun toString(): String = "OtherResult"
}
