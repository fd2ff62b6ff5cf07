package app.phone.ipc

/**
 * A pending retry: TaskInvoker kind 8 runs retry only when shouldRetry says it is still due;
 * ResultCallback's last kind reports the retried work as failed through emitFailure.
 */
interface RetryScheduler {
    fun shouldRetry(): Boolean

    fun retry()

    fun emitFailure()
}
