/*
 * Decides how to bring the app forward for a return reason: start it from the host side and wait
 * for confirmation, post a notification instead, or conclude that nothing is needed. startSafely
 * is the entry point. It wraps decideStart so that any exception becomes FAILED, then hands the
 * outcome to eventReporter. Every environment input is an injected lambda whose untyped result is
 * cast where it is used, so a lambda returning the wrong type fails inside that wrapper. The
 * caller's stillValid check runs again after each step that can take time, so a turn that went
 * stale ends as NOT_NEEDED.
 */
package app.phoneuse

import kotlin.Function0 as Task
import app.common.Clock
import app.runtime.NotificationChannelOpener
import app.startup.StartConfirmationCallback
import app.task.TaskTurnKey
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

/**
 * At the call sites, foregroundCheck, isInForeground, isSuppressed, isDisabled, permissionChecker
 * and confirmationWaiter are cast to Boolean, the two package lambdas to String?, and
 * requestRunner to HostStart.
 */
internal class ForegroundStarter(
    private val packageName: String,
    val foregroundCheck: () -> Any?,
    private val isInForeground: () -> Any?,
    private val foregroundPackage: () -> Any?,
    private val fallbackPackage: () -> Any?,
    private val isSuppressed: () -> Any?,
    private val permissionChecker: (ReturnReason, String?) -> Any?,
    private val requestRunner: (HostStartRequest) -> Any?,
    private val isDisabled: () -> Any?,
    private val confirmationWaiter: (Long, Boolean, () -> Any?) -> Any?,
    val notifier: NotificationChannelOpener,
    val currentTime: () -> Any?,
    val eventReporter: (ReturnReason, NotificationDecision, Boolean) -> Any?
) {
    val startedCache = Clock(16)
    val ongoingCache = Clock(17)
    val attemptCounter = AtomicLong(0L)
    val terminalStates = setOf(
        NotificationDecision.STARTED,
        NotificationDecision.ALREADY_FOREGROUND,
        NotificationDecision.NOTIFIED,
        NotificationDecision.SUPPRESSED
    )

    fun startSafely(
        reason: ReturnReason,
        intent: String?,
        stillValid: Task<*>,
        handler: TaskTurnKey?
    ): NotificationDecision {
        // runCatching also catches ClassCastException from the lambda casts, so a misbehaving
        // dependency yields FAILED with directStart false instead of throwing.
        val result = runCatching { decideStart(reason, intent, stillValid, handler) }.getOrElse {
            NotificationOutcome(NotificationDecision.FAILED, false)
        }
        val state = result.decision
        // A failing reporter is ignored so the decision is still returned.
        runCatching { eventReporter(reason, state, result.directStart) }
        return state
    }

    private fun decideStart(
        reason: ReturnReason,
        intent: String?,
        stillValid: Task<*>,
        handler: TaskTurnKey?
    ): NotificationOutcome {
        // When foregroundCheck holds, the host start is skipped entirely and only a notification
        // is attempted.
        if (foregroundCheck.invoke() as Boolean) {
            return notifyIfAllowed(intent, stillValid, handler)
        }
        if (isInForeground.invoke() as Boolean) {
            return NotificationOutcome(NotificationDecision.ALREADY_FOREGROUND, false)
        }
        // A disabled starter leaves foreground null, which also keeps fallback null, so the check
        // at 70 cannot fire.
        val foreground = if (isDisabled.invoke() as Boolean) null
        else foregroundPackage.invoke() as String?
        val fallback = if (foreground != null && foreground != packageName) {
            fallbackPackage.invoke() as String?
        } else {
            null
        }
        if (fallback != null && foreground != fallback) {
            return notifyIfAllowed(intent, stillValid, handler)
        }
        if (!(stillValid.invoke() as Boolean)) {
            return NotificationOutcome(NotificationDecision.NOT_NEEDED, false)
        }
        // Being disabled counts as a failed start, so control still reaches the notification path.
        val startResult = if (isDisabled.invoke() as Boolean) {
            HostStart.FAILED
        } else {
            requestRunner.invoke(
                HostStartRequest(reason, intent, foreground, stillValid)
            ) as HostStart
        }
        when (startResult) {
            // A queued start waits up to 2500 ms. Only a confirmed wait returns STARTED with
            // directStart true. Otherwise the when ends and control falls through to 92.
            HostStart.QUEUED -> if (confirmationWaiter.invoke(PHONE_START_WAIT_MS, true,
                    Clock(9)) as Boolean) {
                return NotificationOutcome(NotificationDecision.STARTED, true)
            }
            HostStart.ALREADY_RUNNING -> return NotificationOutcome(NotificationDecision.NOT_NEEDED, false)
            // A failed request still falls back to the notification path below.
            HostStart.FAILED -> {}
        }
        // Checked again because the wait above may have taken up to 2500 ms.
        if (!(stillValid.invoke() as Boolean) || isSuppressed.invoke() as Boolean) {
            return NotificationOutcome(NotificationDecision.NOT_NEEDED, false)
        }
        // With permission, a second wait runs, and StartConfirmationCallback may write into
        // notified, so the outcome is known only after the wait returns.
        if (permissionChecker.invoke(reason, intent) as Boolean) {
            val notified = Ref.ObjectRef<Boolean?>()
            val direct =
                confirmationWaiter.invoke(
                    PHONE_START_WAIT_MS,
                    false,
                    StartConfirmationCallback(stillValid, notified, this, intent, handler)
                ) as Boolean
            // If the callback wrote false, the result is UNCONFIRMED_NO_NOTIFICATION. If it wrote
            // true or never wrote at all (null), the result is UNCONFIRMED.
            val state = if (direct) {
                NotificationDecision.STARTED
            } else if (notified.element == false) {
                NotificationDecision.UNCONFIRMED_NO_NOTIFICATION
            } else {
                NotificationDecision.UNCONFIRMED
            }
            return NotificationOutcome(state, false)
        }
        // Without permission, the notice is posted directly. A refused post counts as FAILED here,
        // whereas notifyIfAllowed reports SUPPRESSED.
        val state = if (!(stillValid.invoke() as Boolean)) {
            NotificationDecision.NOT_NEEDED
        } else if (notifier.call(intent, handler) as Boolean) {
            NotificationDecision.NOTIFIED
        } else {
            NotificationDecision.FAILED
        }
        return NotificationOutcome(state, false)
    }

    /**
     * Shared by the two paths that never try a host start, so directStart is always false.
     */
    private fun notifyIfAllowed(
        intent: String?,
        stillValid: Task<*>,
        handler: TaskTurnKey?
    ): NotificationOutcome {
        if (!(stillValid.invoke() as Boolean)) {
            return NotificationOutcome(NotificationDecision.NOT_NEEDED, false)
        }
        val state = if (notifier.call(intent, handler) as Boolean) {
            NotificationDecision.NOTIFIED
        } else {
            NotificationDecision.SUPPRESSED
        }
        return NotificationOutcome(state, false)
    }

    // The name TurnNotificationTask posts the turn's notice by.
    val sender: NotificationChannelOpener get() = notifier

    companion object {
        private const val PHONE_START_WAIT_MS = 2500L

        /**
         * Maps each decision to a camelCase label. The when has no else, so adding an enum
         * constant breaks compilation until a label is added.
         */
        fun describeState(state: NotificationDecision): String = when (state) {
            NotificationDecision.STARTED -> "started"
            NotificationDecision.UNCONFIRMED -> "unconfirmed"
            NotificationDecision.UNCONFIRMED_NO_NOTIFICATION -> "unconfirmedNoNotification"
            NotificationDecision.ALREADY_FOREGROUND -> "alreadyForeground"
            NotificationDecision.NOTIFIED -> "notified"
            NotificationDecision.SUPPRESSED -> "suppressed"
            NotificationDecision.NOT_NEEDED -> "notNeeded"
            NotificationDecision.FAILED -> "failed"
        }
    }
}
