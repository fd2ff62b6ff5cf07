package coroutine

import app.dispatch.QueuedContinuation
import app.dispatch.UNDEFINED
import app.task.CancellableTask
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
            context[ContinuationInterceptor]!!
            val cont = intercepted as QueuedContinuation
            val updater = QueuedContinuation.cancellableUpdater

            // Busy-waits until a pending dispatch replaces UNDEFINED in the cancellable slot, so
            // the read below sees a settled value.
            while (updater.get(cont) === UNDEFINED) {
                // spin while the continuation is still claimed by a pending dispatch
            }

            val cancellable = updater.get(cont) as? CancellableTask
            cancellable?.detach()
        }
        // Set even when nothing was intercepted, so this continuation counts as released in every
        // case.
        this.intercepted = ReleasedMarker
    }
}
