package com.bririlor.bririlor.phoneuse.adb

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import com.bririlor.bririlor.phoneuse.adb.AdbMdnsKt.onRuntime

/**
 * Serializes NSD resolves onto one executor. Retry backoff is a scheduled
 * task, and every outcome routes through the same deliver gate.
 *
 * Invariants:
 *  - at most one resolve is in flight at any time;
 *  - each dispatch is delivered at most once ([inFlight] membership is the baton:
 *    only whoever removes the request acts on it);
 *  - a cancelled request is never resumed.
 */
internal class ResolveScheduler(
    private val platform: NsdPlatform,
    private val executor: ScheduledExecutorService,
    private val backoffMillis: (Int) -> Long = { attempt -> 250L shl (attempt - 1) },
) {
    private val queued = ArrayDeque<ResolveRequest>()

    private val inFlight = LinkedHashSet<ResolveRequest>()

    fun submit(request: ResolveRequest) {
        // A duplicate submit of a queued or in-flight request is ignored.
        if (request.cancelled || request in queued || request in inFlight) return
        // Platform outcomes reach deliver only through executor.onRuntime.
        request.arm { completed, service ->
            onRuntime(executor) { deliver(completed, service) }
        }
        queued.addLast(request)
        pump()
    }

    /**
     * Marks the request cancelled. A queued or retry-waiting entry is dropped
     * at once; an in-flight entry is ignored when its outcome is delivered.
     */
    fun cancel(request: ResolveRequest) {
        request.cancelled = true
        // A dispatched request stays in inFlight. Its later delivery sees cancelled, so it only
        // pumps.
        if (request.dispatched) return
        queued.remove(request)
        inFlight.remove(request)
        request.retryTask?.cancel(false)
        request.retryTask = null
        pump()
    }

    private fun pump() {
        // The loop stops as soon as one request is in flight.
        while (inFlight.isEmpty()) {
            val request = queued.removeFirstOrNull() ?: return
            if (request.cancelled) continue
            // Set before resolve, so a cancel during the platform call leaves the entry in
            // inFlight.
            request.dispatched = true
            inFlight.add(request)
            try {
                platform.resolve(request)
            } catch (_: Exception) {
                // A throwing resolve still needs a terminal outcome.
                request.fail("resolve-threw")
            }
        }
    }

    /** Sole baton gate: removal is the delivery authorization token. */
    fun deliver(request: ResolveRequest, service: ResolvedService?) {
        // A second outcome for the same dispatch is dropped here.
        if (!inFlight.remove(request)) return
        // Cleared, so a cancel during retry backoff removes the request directly.
        request.dispatched = false
        if (request.cancelled) {
            pump()
            return
        }
        if (service != null) {
            request.resolved(request, service)
        } else {
            fail(request)
        }
        pump()
    }

    private fun fail(request: ResolveRequest) {
        request.attempt++
        if (!request.retryable()) {
            request.exhausted(request)
            pump()
            return
        }
        // While waiting, the request is in neither queued nor inFlight. Only retryTask holds it,
        // and cancel cancels that task.
        request.retryTask = executor.schedule(
            { requeueAfterRetry(request) },
            backoffMillis(request.attempt),
            TimeUnit.MILLISECONDS,
        )
    }

    private fun requeueAfterRetry(request: ResolveRequest) {
        try {
            request.retryTask = null
            if (!request.cancelled) {
                // Requeued at the tail, behind requests submitted during the backoff.
                queued.addLast(request)
                pump()
            }
        } catch (error: Throwable) {
            // Only fatal VM errors escape a retry task.
            if (error is VirtualMachineError || error is ThreadDeath) throw error
        }
    }
}
