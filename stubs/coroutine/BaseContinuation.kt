// Stand-in for kotlin-stdlib's BaseContinuationImpl (kotlin.coroutines.jvm.internal), the base of the
// state machines of compiled suspend functions, which the stdlib keeps internal to Kotlin callers.
package coroutine

import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A continuation that runs its state machine in [handleResult] and hands the outcome to its
 * completion; a chain of such continuations is resumed in a loop rather than by recursion.
 */
abstract class BaseContinuation(val completion: Continuation<Any?>?) : Continuation<Any?>, Serializable {

    /**
     * Runs the state machine on the resumed result and returns its outcome, or
     * COROUTINE_SUSPENDED when it has suspended again.
     */
    protected abstract fun handleResult(result: Result<Any?>): Any?

    /** Nothing is intercepted at this level; ReleasableContinuation releases what it intercepted. */
    protected open fun releaseIntercepted() {
    }

    final override fun resumeWith(result: Result<Any?>) {
        var current = this
        var param = result
        while (true) {
            val next = current.completion!!
            val outcome: Result<Any?> = try {
                val value = current.handleResult(param)
                if (value === COROUTINE_SUSPENDED) return
                Result.success(value)
            } catch (e: Throwable) {
                Result.failure(e)
            }
            current.releaseIntercepted()
            if (next is BaseContinuation) {
                current = next
                param = outcome
            } else {
                next.resumeWith(outcome)
                return
            }
        }
    }

    override fun toString(): String = "Continuation at " + javaClass.name
}
