/*
 * Carries one queued NSD resolve between the platform and a scheduler. The platform reports
 * outcomes through resolve or fail, which reach the callback installed by arm and do nothing
 * before it. retryable, resolved and exhausted pass the scheduler's decisions back to the owner's
 * callbacks, and the public vars hold attempt and cancellation state the scheduler updates.
 */
package com.bririlor.bririlor.phoneuse.adb

import java.util.concurrent.ScheduledFuture

/** One queued NSD resolve. */
internal class ResolveRequest(
    val announcement: AdbServiceAnnouncement,
    val platformInfo: Any?,
    val generation: Long,
    private val shouldRetry: (ResolveRequest) -> Boolean,
    private val onResolved: (ResolveRequest, ResolvedService) -> Unit,
    private val onFailed: (ResolveRequest) -> Unit,
) {
    var attempt: Int = 0
    var cancelled: Boolean = false
    var dispatched: Boolean = false
    var retryTask: ScheduledFuture<*>? = null

    private var deliver: ((ResolveRequest, ResolvedService?) -> Unit)? = null

    internal fun arm(deliver: (ResolveRequest, ResolvedService?) -> Unit) {
        this.deliver = deliver
    }

    /** Hands the platform's outcome to the armed deliver callback, if any. */
    internal fun resolve(resolved: ResolvedService) {
        deliver?.invoke(this, resolved)
    }

    internal fun fail(reason: String) {
        // A failure is delivered as a null service.
        deliver?.invoke(this, null)
    }

    internal fun retryable(): Boolean = shouldRetry(this)

    internal fun resolved(request: ResolveRequest, resolved: ResolvedService) = onResolved(request, resolved)

    internal fun exhausted(request: ResolveRequest) = onFailed(request)
}
