/*
 * Takes its context from the completion at construction. When releaseIntercepted is called, it
 * returns any intercepted continuation other than itself to the context's interceptor and then
 * stores ReleasedMarker.
 */
package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class ReleasableContinuation(
    completion: Continuation<Any?>?,
    val storedContext: CoroutineContext?
) : BaseContinuation(completion) {
    constructor(completion: Continuation<Any?>?)
            : this(completion, completion?.context)

    @Transient
    var intercepted: Continuation<Any?>? = null

    override val context: CoroutineContext
        get() = storedContext!!

    override fun releaseIntercepted() {
        val intercepted = intercepted
        if (intercepted != null && intercepted !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(intercepted)
        }
        this.intercepted = ReleasedMarker
    }
}
