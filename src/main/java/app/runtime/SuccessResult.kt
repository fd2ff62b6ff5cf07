package app.runtime

/** A request that ended well. */
object SuccessResult : BaseFailure() {
    override fun toString(): String = "SuccessResult"
}
