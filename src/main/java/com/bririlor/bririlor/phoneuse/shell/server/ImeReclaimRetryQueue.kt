package com.bririlor.bririlor.phoneuse.shell.server

import app.runtime.SwitchCallback
import java.util.concurrent.ScheduledFuture
import kotlin.jvm.internal.Ref

/**
 * Retries giving the user's keyboard back when [PhoneServerUi.reclaimIme] could not: each
 * [schedule] starts a new batch, whose attempts run on the UI's reclaim executor with a growing
 * delay; an attempt of an older batch does nothing.
 */
class ImeReclaimRetryQueue(private val ui: PhoneServerUi) {
    private val lock = Any()
    private var batch = 0L
    private var attempts = 0
    private var pending: ScheduledFuture<*>? = null
    private var closed = false

    /** Starts a new batch of attempts, replacing any earlier one. */
    fun schedule() = synchronized(lock) {
        if (closed) return
        batch++
        attempts = 0
        pending?.let { PhoneServerUi.cancelFuture(it) }
        arm(batch)
    }

    private fun arm(current: Long) {
        val ref = Ref.LongRef().apply { element = current }
        val delay = RETRY_BASE_MS shl attempts.coerceAtMost(4)
        pending = PhoneServerUi.scheduleOnReclaimExecutor(
            Runnable { PhoneServerUi.runImeRetryTask(SwitchCallback(RECLAIM_KIND, this, ref)) },
            delay,
        )
    }

    fun close() = synchronized(lock) {
        closed = true
        pending?.let { PhoneServerUi.cancelFuture(it) }
        pending = null
    }

    companion object {
        const val RETRY_BASE_MS = 500L
        const val MAX_ATTEMPTS = 5

        /** The kind of [SwitchCallback] that runs one attempt. */
        const val RECLAIM_KIND = 29

        /**
         * One attempt of [queue]'s batch [batchRef]: reclaims only while that batch is the
         * current one, and arms the next attempt while it stays PENDING.
         */
        @JvmStatic
        fun reclaimIfCurrentBatch(queue: ImeReclaimRetryQueue, batchRef: Ref.LongRef): ReclaimResult? {
            synchronized(queue.lock) {
                if (queue.closed || batchRef.element != queue.batch) return null
                queue.attempts++
            }
            val result = synchronized(queue.ui.imeLock) { queue.ui.reclaimIme() }
            synchronized(queue.lock) {
                if (result == ReclaimResult.PENDING && !queue.closed && batchRef.element == queue.batch &&
                    queue.attempts < MAX_ATTEMPTS
                ) {
                    queue.arm(queue.batch)
                }
            }
            return result
        }
    }
}
