/*
 * An IllegalStateException subtype that always carries a message and a causing exception.
 */
package app.runtime

class DeployStateException(
    message: String,
    cause: Exception,
) : IllegalStateException(message, cause)
