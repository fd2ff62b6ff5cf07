/*
 * Coordinates one-shot location requests across named fix sources, keeping at most one live
 * request per provider key. requestLocation either attaches the waiter to a live request or checks
 * the source and permissions, then arms a timeout and starts the source. Both the source callbacks
 * and the timeout end in finish. finish runs once per request: it stops the source, turns the
 * elapsed time into a bucketed result map and hands that map to every waiter. cancelAll and
 * invalidateAll finish every live request as cancelled.
 */
package app.location

import android.content.Context
import app.common.Clock
import app.engine.TaggedHolder
import app.diagnostics.DiagnosticsRecorder
import app.runtime.ResultCallback
import app.runtime.RuntimeSupport
import app.runtime.SwitchCallback
import app.dispatch.TaggedDispatcher
import app.dispatch.TaskRunnable

class LocationRequester(
    val clock: Clock,
    val handler: MainHandler,
    @JvmField val permissionChecker: TaggedHolder,
    @JvmField val scheduler: TaggedDispatcher
) {
    /**
     * Fix sources keyed by provider name; a name with no entry yields source_error.
     */
    val sources = LinkedHashMap<String, FixProvider>()
    /**
     * Incremented by invalidateAll.
     */
    @JvmField var generation: Long = 0
    val requests = LinkedHashMap<String, LocationRequest>()

    fun requestLocation(
        provider: String,
        timeoutMs: Long,
        ttlSec: Long,
        maxAge: Long,
        waiter: Function1<LinkedHashMap<String, Any?>, Unit>
    ) {
        val existing = requests[provider]
        // A request that is still live absorbs later callers for the same provider, so one fix can
        // answer several waiters.
        if (existing != null && !existing.finished) {
            existing.callbacks.add(waiter)
            return
        }
        val source = sources[provider]
        if (source == null) {
            // Early failures report a duration of 0, which lands in the lt1s bucket.
            waiter.invoke(buildResult("source_error", 0L, null, null, null))
            return
        }
        val hasPermission = try {
            (permissionChecker.second as Function0<*>).invoke() as Boolean
        } catch (ignored: Throwable) { false }
        // If the permission check returns false or throws, the waiter gets cancelled, not
        // permission.
        if (!hasPermission) {
            waiter.invoke(buildResult("cancelled", 0L, null, null, null))
            return
        }
        val app = permissionChecker.first as Context
        val fine = try {
            app.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0
        } catch (ignored: Throwable) { false }
        // A fine-location grant is enough on its own; coarse is checked only when fine is missing.
        // Neither grant yields permission.
        val coarse = fine || try {
            app.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0
        } catch (ignored: Throwable) { false }
        if (!coarse) {
            waiter.invoke(buildResult("permission", 0L, null, null, null))
            return
        }

        val request = LocationRequest(provider, source, (clock.invoke() as Number).toLong(), ttlSec)
        // This replaces any finished request stored under the same key.
        requests[provider] = request
        request.callbacks.add(waiter)

        val job = LocationFixJob(this, request, 0)
        val act = handler.handler
        val cancellation = if (act == null) {
            job.invoke()
            Clock(9)
        } else {
            val callback = TaskRunnable(job, 4)
            // The timeout delay is at least 1 ms. The stored callback is invoked by finish before
            // it is cleared.
            act.postDelayed(callback, if (timeoutMs < 1L) 1L else timeoutMs)
            SwitchCallback(18, act, callback)
        }
        request.timeoutTask = cancellation

        try {
            source.requestFix(
                ResultCallback(5, this, request),
                ActionDispatcher(0, this, request),
                timeoutMs,
                maxAge
            )
        } catch (error: Throwable) {
            // A source that throws on start finishes the request at once as source_error.
            finish(request, "source_error", null, null, null, true)
        }
    }

    fun cancelAll() {
        // The values are copied first, because finish removes entries from requests during the
        // loop.
        for (request in requests.values.toList()) {
            finish(request, "cancelled", null, null, null, true)
        }
    }

    fun invalidateAll() {
        generation += 1
        for (request in requests.values.toList()) {
            // Unlike cancelAll, this passes false, so finish leaves request.fix in place.
            finish(request, "cancelled", null, null, null, false)
        }
    }

    fun finish(
        request: LocationRequest,
        status: String,
        errorCode: Int?,
        locationType: Int?,
        accuracyMeters: Double?,
        cached: Boolean
    ) {
        // Repeat calls, such as a timeout after a fix, return here, so waiters are notified only
        // once.
        if (request.finished) return
        request.finished = true
        if (cached) request.fix = null
        request.timeoutTask?.invoke()
        request.timeoutTask = null

        // The entry is removed only if it is this same request, so a newer request under the key
        // stays.
        if (requests[request.actionType] === request) {
            requests.remove(request.actionType)
        }
        try {
            request.provider.stop()
        } catch (ignored: Throwable) {
        }

        // The clock difference is divided by 1,000,000 to get ms. A start of 2,000,000,000 and a
        // now of 4,500,000,000 give 2500 ms; negative values clamp to 0.
        var duration = ((clock.invoke() as Number).toLong() - request.startedAtNanos) / 1_000_000L
        if (duration < 0L) {
            duration = 0L
        }
        val outcome = buildResult(status, duration, errorCode, locationType, accuracyMeters)
        // Waiters are copied and cleared before they are called, so a waiter that calls
        // requestLocation starts a fresh request.
        val waiters = request.callbacks.toList()
        request.callbacks.clear()
        for (waiter in waiters) {
            try {
                waiter.invoke(outcome)
            } catch (error: Throwable) {
                // A non-fatal waiter error is recorded and the loop goes on; a fatal one is
                // rethrown and skips the remaining waiters.
                if (!RuntimeSupport.isFatalError(error)) {
                    DiagnosticsRecorder.recordCaught("location#waiter", error)
                    continue
                }
                DiagnosticsRecorder.recordCrash(error, "location#waiter", null)
                throw error
            }
        }
    }

    companion object {
        @JvmStatic
        fun buildResult(
            outcome: String,
            durationMs: Long,
            errorCode: Int?,
            locationType: Int?,
            accuracyMeters: Double?
        ): LinkedHashMap<String, Any?> {
            return linkedMapOf<String, Any?>(
                "outcome" to outcome,
                "msBucket" to when {
                    durationMs < 1_000L -> "lt1s"
                    durationMs < 3_000L -> "lt3s"
                    durationMs < 6_000L -> "lt6s"
                    durationMs < 10_000L -> "lt10s"
                    durationMs < 30_000L -> "lt30s"
                    durationMs < 60_000L -> "lt60s"
                    else -> "gte60s"
                }
            ).apply {
                errorCode?.let { this.put("errorCode", it) }
                locationType?.let { this.put("locationType", it) }
                accuracyMeters?.let {
                    // Upper bounds are inclusive: 50.0 gives lte50m and 50.1 gives lte200m. Zero
                    // or negative accuracy gives unknown.
                    this.put("accuracyBucket", when {
                        it <= 0.0 -> "unknown"
                        it <= 50.0 -> "lte50m"
                        it <= 200.0 -> "lte200m"
                        it <= 1_000.0 -> "lte1km"
                        else -> "gt1km"
                    })
                }
            }
        }
    }
}
