package app.phone.ipc

/**
 * A pending retry: TaskInvoker kind 8 runs retry only when shouldRetry says it is still due.
 */
interface RetryScheduler {
    fun shouldRetry(): Boolean

    fun retry()
}
