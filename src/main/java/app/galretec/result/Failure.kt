/*
 * Wraps a thrown exception as a serializable failure value; two Failures are equal when their
 * exceptions are equal.
 */
package app.galretec.result

import java.io.Serializable

internal class Failure(
    @kotlin.jvm.JvmField
    val exception: Throwable
) : Serializable {
    override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
    override fun hashCode(): Int = exception.hashCode()
    override fun toString(): String = "Failure($exception)"
}
