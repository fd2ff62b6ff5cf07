// Stand-in for kotlin-stdlib's CompletedContinuation (kotlin.coroutines.jvm.internal), the marker
// that a released continuation keeps in place of its intercepted one; the stdlib keeps it internal.
package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Marks a continuation that has completed and released its intercepted continuation. */
object ReleasedMarker : Continuation<Any?> {
    override val context: CoroutineContext
        get() = error("This continuation is already complete")

    override fun resumeWith(result: Result<Any?>) {
        error("This continuation is already complete")
    }

    override fun toString(): String = "This continuation is already complete"
}
