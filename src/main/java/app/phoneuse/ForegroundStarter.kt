package app.phoneuse

import kotlin.Function0 as Task
import app.task.TaskTurnKey
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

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
    private val confirmationWaiter: (Long, Boolean, () -> Boolean) -> Any?,
    val notifier: (String, TaskTurnKey) -> Any?,
    private val fallbackGate: () -> Any?,
    val eventReporter: (ReturnReason, NotificationDecision, Boolean) -> Any?
) {
    /** Phone activity up to this mark was already answered in the app itself. */
    val answeredUpTo = AtomicLong(0L)
    /** The phone activity mark now. */
    val startedCache: () -> Any? get() = fallbackGate
    val ongoingCache: () -> Any? = { answeredUpTo.set((fallbackGate() as Number).toLong()) }
    /** The activity mark of the last return or notice that was handled. */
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
        // Any exception thrown while deciding becomes FAILED with no direct start, so callers
        // always get a state back.
        val result = runCatching { decideStart(reason, intent, stillValid, handler) }.getOrElse {
            NotificationOutcome(NotificationDecision.FAILED, false)
        }
        val state = result.decision
        // Reporting happens after the state is fixed, and any error from it is swallowed, so a
        // reporter failure never changes the returned state.
        runCatching { eventReporter(reason, state, result.directStart) }
        return state
    }

    private fun decideStart(
        reason: ReturnReason,
        intent: String?,
        stillValid: Task<*>,
        handler: TaskTurnKey?
    ): NotificationOutcome {
        // When this check holds, no start is attempted and only the notification path runs.
        if (foregroundCheck.invoke() as Boolean) {
            return notifyIfAllowed(intent, stillValid, handler)
        }
        if (isInForeground.invoke() as Boolean) {
            return NotificationOutcome(NotificationDecision.ALREADY_FOREGROUND, false)
        }
        val foreground = if (isDisabled.invoke() as Boolean) null
        else foregroundPackage.invoke() as String?
        val fallback = if (foreground != null && foreground != packageName) {
            fallbackPackage.invoke() as String?
        } else {
            null
        }
        // Another package that is not the fallback one is in front, so the code notifies instead
        // of starting.
        if (fallback != null && foreground != fallback) {
            return notifyIfAllowed(intent, stillValid, handler)
        }
        // stillValid is checked again before each side effect, because the request and the waits
        // in between can make the start unnecessary.
        if (!(stillValid.invoke() as Boolean)) {
            return NotificationOutcome(NotificationDecision.NOT_NEEDED, false)
        }
        val startResult = if (isDisabled.invoke() as Boolean) {
            HostStart.FAILED
        } else {
            requestRunner.invoke(
                HostStartRequest(reason, intent, foreground, stillValid)
            ) as HostStart? ?: HostStart.FAILED
        }
        when (startResult) {
            // Only QUEUED confirmed within 2500 ms counts as a direct start. An unconfirmed wait
            // or FAILED continues to the notification path below.
            HostStart.QUEUED -> if (confirmationWaiter.invoke(PHONE_START_WAIT_MS, true,
                    { !(stillValid.invoke() as Boolean) }) as Boolean) {
                return NotificationOutcome(NotificationDecision.STARTED, true)
            }
            HostStart.ALREADY_RUNNING -> return NotificationOutcome(NotificationDecision.NOT_NEEDED, false)
            // A failed request still falls back to the notification path below.
            HostStart.FAILED -> {}
        }
        if (!(stillValid.invoke() as Boolean) || isSuppressed.invoke() as Boolean) {
            return NotificationOutcome(NotificationDecision.NOT_NEEDED, false)
        }
        if (permissionChecker.invoke(reason, intent) as Boolean) {
            // The callback sets this during the wait. Only false gives
            // UNCONFIRMED_NO_NOTIFICATION; null or true give UNCONFIRMED.
            val notified = Ref.ObjectRef<Boolean?>()
            val direct =
                confirmationWaiter.invoke(
                    PHONE_START_WAIT_MS,
                    false,
                ) {
                    // While the start is unconfirmed the notice is posted once, if still needed.
                    if (notified.element == null && stillValid.invoke() as Boolean) {
                        notified.element = notify(intent, handler)
                    }
                    !(stillValid.invoke() as Boolean)
                } as Boolean
            val state = if (direct) {
                NotificationDecision.STARTED
            } else if (notified.element == false) {
                NotificationDecision.UNCONFIRMED_NO_NOTIFICATION
            } else {
                NotificationDecision.UNCONFIRMED
            }
            // A confirmation on this path still reports directStart false, unlike the QUEUED path.
            return NotificationOutcome(state, false)
        }
        val state = if (!(stillValid.invoke() as Boolean)) {
            NotificationDecision.NOT_NEEDED
        } else if (notify(intent, handler)) {
            NotificationDecision.NOTIFIED
        } else {
            NotificationDecision.FAILED
        }
        return NotificationOutcome(state, false)
    }

    private fun notifyIfAllowed(
        intent: String?,
        stillValid: Task<*>,
        handler: TaskTurnKey?
    ): NotificationOutcome {
        if (!(stillValid.invoke() as Boolean)) {
            return NotificationOutcome(NotificationDecision.NOT_NEEDED, false)
        }
        // A refused notification counts as SUPPRESSED here, whereas the end of decideStart reports
        // FAILED for the same outcome.
        val state = if (notify(intent, handler)) {
            NotificationDecision.NOTIFIED
        } else {
            NotificationDecision.SUPPRESSED
        }
        return NotificationOutcome(state, false)
    }

    // The notice needs a conversation and a turn; without them nothing can be posted.
    private fun notify(intent: String?, handler: TaskTurnKey?): Boolean =
        intent != null && handler != null && notifier.invoke(intent, handler) as Boolean

    companion object {
        private const val PHONE_START_WAIT_MS = 2500L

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
