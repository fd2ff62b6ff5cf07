/*
 * A BaseFailure subtype that carries a request id and prints as Registered(requestId=...).
 */
package app.runtime

internal data class RegisteredState(val requestId: String) : BaseFailure() {
    override fun toString(): String = "Registered(requestId=$requestId)"
}
