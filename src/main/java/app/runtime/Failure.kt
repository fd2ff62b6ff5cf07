/*
 * A failure value with a code, a message and a details map, compared and hashed by all three
 * fields, so equal failures act as the same map key or set member.
 */
package app.runtime

class Failure(
    val code: String,
    val message: String,
    val details: Map<String, Any?>,
) : BaseFailure() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Failure) return false
        if (code != other.code) return false
        if (message != other.message) return false
        if (details != other.details) return false

        return true
    }

    /**
     * Combines exactly the fields equals compares, so equal failures always hash alike.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + details.hashCode()
        return result
    }

    override fun toString(): String = "Failure(code=$code, message=$message, details=$details)"
}
