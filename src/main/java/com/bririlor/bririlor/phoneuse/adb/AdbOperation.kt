/*
 * Tracks one cancellable operation with an optional deadline. A shared daemon thread fires the
 * timeout, which calls cancel with TIMEOUT. Resources passed to own are closed, newest first, when
 * the operation is cancelled or closed. After that, check throws AdbException carrying the first
 * reason recorded.
 */
package com.bririlor.bririlor.phoneuse.adb

import app.support.HashUtils
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class AdbOperation(timeout: Long = 30_000L) : Closeable {
    private var reason: AdbError? = null
    private val resources = ArrayList<Closeable>()

    init {
        // The timeout is in milliseconds and must be between 0 and 120000; 0 schedules no
        // deadline.
        require(timeout in 0L..120_000L)
    }

    private var timer: ScheduledFuture<*>? =
        if (timeout == 0L) {
            null
        } else {
            scheduler.schedule(Runnable {
                // Failures of the cancellation must not kill the shared deadline thread.
                try {
                    cancel(AdbError.TIMEOUT)
                } catch (error: Throwable) {
                    // Only fatal JVM errors escape; anything else thrown while cancelling is
                    // dropped.
                    if (error is VirtualMachineError || error is ThreadDeath) throw error
                }
            }, timeout, TimeUnit.MILLISECONDS)
        }

    fun cancel(code: AdbError = AdbError.CANCELLED) {
        val owned = synchronized(this) {
            // The first reason wins. A timeout after a user cancel keeps CANCELLED and closes
            // nothing twice.
            if (reason != null) return
            reason = code
            // The list is copied and cleared under the lock, but the resources are closed outside
            // it, so a slow close does not block check or own.
            resources.toList().also { resources.clear() }
        }
        timer?.cancel(false)
        // Newest first: with resources A then B owned, B closes before A.
        for (resource in owned.asReversed()) {
            runCatching { resource.close() }
        }
    }

    @Synchronized
    fun check() {
        reason?.let { code -> throw AdbException(code) }
    }

    @Synchronized
    fun clearDeadline() {
        timer?.cancel(false)
        timer = null
    }

    /**
     * Closing counts as a cancel, so check throws CANCELLED afterwards, even after success.
     */
    override fun close() {
        cancel()
    }

    @Synchronized
    internal fun <T : Closeable> own(resource: T): T {
        // On an operation that is already cancelled, the new resource is closed at once, and check
        // throws before it can be added.
        if (reason != null) {
            runCatching { resource.close() }
            check()
        }
        resources.add(resource)
        return resource
    }

    companion object {
        private val scheduler: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                createDeadlineThread(runnable)
            }

        @JvmStatic
        fun createDeadlineThread(runnable: Runnable): Thread = HashUtils.newNamedThread(runnable, "adb-deadline", true)
    }
}
