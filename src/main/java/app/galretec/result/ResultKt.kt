/*
 * Boxes either a success value or a Failure in one field. toString and exceptionOrNull tell the
 * two apart by checking for Failure.
 */
package app.galretec.result

import java.io.Serializable

internal class ResultKt(@kotlin.jvm.JvmField val value: Any?) : Serializable {
    override fun equals(other: Any?): Boolean =
        other is ResultKt && value == other.value
    override fun hashCode(): Int = value?.hashCode() ?: 0
    override fun toString(): String =
        if (value is Failure) value.toString() else "Success($value)"
    companion object{
        /**
         * Works on the raw boxed value: it returns the wrapped exception for a Failure and null
         * for anything else.
         */
        @JvmStatic
        fun exceptionOrNull(value: Any?): Throwable? = if (value is Failure) value.exception else null
    }
}
