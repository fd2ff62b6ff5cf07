package app.diagnostics

import incident.Completed
import incident.Failed
import incident.Saturated
import incident.TimedOut
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import result.TaskResult

/**
 * Runs the steps of an incident capture on its own threads, each within a time budget. One
 * instance serves every capture, so a step that outlives its budget keeps its thread busy for
 * later captures too, and a full executor answers [Saturated] instead of queueing more work.
 */
class AlertDisposition {
    /** One thread for event flushes and snapshot writes, so they reach the disk in order. */
    val durableExecutor = ThreadPoolExecutor(
        1, 1, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(4), threads("incident-durable"),
    ).apply { allowCoreThreadTimeOut(true) }

    /** Up to three threads for the snapshot component reads, with no queue. */
    val workExecutor = ThreadPoolExecutor(
        0, 3, 30L, TimeUnit.SECONDS, SynchronousQueue(), threads("incident-work"),
    )

    /**
     * Runs [task] on [executor] and waits at most [budgetMs] for it. When the wait ends first, the
     * task's thread is interrupted, and a result it still produces goes to [fallback], which
     * releases what the result holds.
     */
    fun run(
        executor: ThreadPoolExecutor,
        budgetMs: Long,
        fallback: (Any?) -> Unit,
        task: () -> Any?,
    ): TaskResult {
        val step = Step(task, fallback)
        val future = try {
            executor.submit(step)
        } catch (_: RejectedExecutionException) {
            return Saturated
        }
        return try {
            Completed(future.get(budgetMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS))
        } catch (_: ExecutionException) {
            Failed
        } catch (e: Exception) {
            if (e is InterruptedException) Thread.currentThread().interrupt()
            if (e !is TimeoutException && e !is InterruptedException) return Failed
            if (step.abandon()) {
                future.cancel(true)
                TimedOut
            } else {
                // The task finished between the timeout and the abandon.
                Completed(step.value)
            }
        }
    }

    private class Step(
        private val task: () -> Any?,
        private val fallback: (Any?) -> Unit,
    ) : Callable<Any?> {
        /** 0 while running, 1 once its result was taken in time, 2 once the caller gave up. */
        private val state = AtomicInteger(0)
        @Volatile var value: Any? = null

        override fun call(): Any? {
            val result = task()
            value = result
            if (!state.compareAndSet(0, 1)) fallback(result)
            return result
        }

        fun abandon(): Boolean = state.compareAndSet(0, 2)
    }

    private companion object {
        fun threads(name: String) = ThreadFactory { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        }
    }
}
