/*
 * IllegalStateException subtype carrying a message and an optional cause.
 */
package app.runtime

class StateFailure(message: String, cause: Exception?) : IllegalStateException(message, cause)
