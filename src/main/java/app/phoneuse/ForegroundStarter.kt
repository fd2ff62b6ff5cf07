package app.phoneuse

import app.bridge.CallbackDispatcher
import kotlin.jvm.functions.Function0 as Task
import app.location.client.Clock
import app.runtime.DispatchLambda
import app.runtime.LambdaAdapter
import app.runtime.NotificationChannelOpener
import app.runtime.SystemSettingsOpener
import app.runtime.TaskInvoker
import app.startup.StartConfirmationCallback
import app.task.TaskTurnKey
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

internal class ForegroundStarter(
    private val packageName: String,
    private val foregroundCheck: DispatchLambda,
    private val isInForeground: TaskInvoker,
    private val foregroundPackage: DispatchLambda,
    private val fallbackPackage: Clock,
    private val isSuppressed: Clock,
    private val permissionChecker: NotificationChannelOpener,
    private val requestRunner: LambdaAdapter,
    private val isDisabled: Clock,
    private val confirmationWaiter: SystemSettingsOpener,
    private val notifier: NotificationChannelOpener,
    private val fallbackGate: DispatchLambda,
    private val eventReporter: CallbackDispatcher
) {
    private val startedCache = Clock(16)
    private val ongoingCache = Clock(17)
    private val attemptCounter = AtomicLong(0L)
    private val terminalStates = setOf(
        JsonBoolean.STARTED,
        JsonBoolean.ALREADY_FOREGROUND,
        JsonBoolean.NOTIFIED,
        JsonBoolean.SUPPRESSED
    )

    fun startSafely(
        reason: JsonNull,
        intent: String?,
        stillValid: Task<*>,
        handler: TaskTurnKey?
    ): JsonBoolean {
        // Any exception thrown while deciding becomes FAILED with no direct start, so callers
        // always get a state back.
        val result = runCatching { decideStart(reason, intent, stillValid, handler) }.getOrElse {
            JobRecord(JsonBoolean.FAILED, false)
        }
        val state = result.state
        // Reporting happens after the state is fixed, and any error from it is swallowed, so a
        // reporter failure never changes the returned state.
        runCatching { eventReporter.report(reason, state, result.directStart) }
        return state
    }

    private fun decideStart(
        reason: JsonNull,
        intent: String?,
        stillValid: Task<*>,
        handler: TaskTurnKey?
    ): JobRecord {
        // When this check holds, no start is attempted and only the notification path runs.
        if (foregroundCheck.invoke() as Boolean) {
            return notifyIfAllowed(intent, stillValid, handler)
        }
        if (isInForeground.invoke() as Boolean) {
            return JobRecord(JsonBoolean.ALREADY_FOREGROUND, false)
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
            return JobRecord(JsonBoolean.NOT_NEEDED, false)
        }
        val startResult = if (isDisabled.invoke() as Boolean) {
            SensorListener.FAILED
        } else {
            requestRunner.invoke(
                LocationListener2(reason, intent, foreground, stillValid)
            ) as SensorListener
        }
        when (startResult) {
            // Only QUEUED confirmed within 2500 ms counts as a direct start. An unconfirmed wait
            // or FAILED continues to the notification path below.
            SensorListener.QUEUED -> if (confirmationWaiter.await(PHONE_START_WAIT_MS, java.lang.Boolean.TRUE,
                    Clock(9)) as Boolean) {
                return JobRecord(JsonBoolean.STARTED, true)
            }
            SensorListener.ALREADY_RUNNING -> return JobRecord(JsonBoolean.NOT_NEEDED, false)
            // A failed request still falls back to the notification path below.
            SensorListener.FAILED -> {}
        }
        if (!(stillValid.invoke() as Boolean) || isSuppressed.invoke() as Boolean) {
            return JobRecord(JsonBoolean.NOT_NEEDED, false)
        }
        if (permissionChecker.call(reason, intent) as Boolean) {
            // The callback sets this during the wait. Only false gives
            // UNCONFIRMED_NO_NOTIFICATION; null or true give UNCONFIRMED.
            val notified = Ref.ObjectRef<Boolean?>()
            val direct =
                confirmationWaiter.await(
                    PHONE_START_WAIT_MS,
                    false,
                    StartConfirmationCallback(stillValid, notified, this, intent, handler)
                ) as Boolean
            val state = if (direct) {
                JsonBoolean.STARTED
            } else if (notified.element == false) {
                JsonBoolean.UNCONFIRMED_NO_NOTIFICATION
            } else {
                JsonBoolean.UNCONFIRMED
            }
            // A confirmation on this path still reports directStart false, unlike the QUEUED path.
            return JobRecord(state, false)
        }
        val state = if (!(stillValid.invoke() as Boolean)) {
            JsonBoolean.NOT_NEEDED
        } else if (notifier.call(intent, handler) as Boolean) {
            JsonBoolean.NOTIFIED
        } else {
            JsonBoolean.FAILED
        }
        return JobRecord(state, false)
    }

    private fun notifyIfAllowed(
        intent: String?,
        stillValid: Task<*>,
        handler: TaskTurnKey?
    ): JobRecord {
        if (!(stillValid.invoke() as Boolean)) {
            return JobRecord(JsonBoolean.NOT_NEEDED, false)
        }
        // A refused notification counts as SUPPRESSED here, whereas the end of decideStart reports
        // FAILED for the same outcome.
        val state = if (notifier.call(intent, handler) as Boolean) {
            JsonBoolean.NOTIFIED
        } else {
            JsonBoolean.SUPPRESSED
        }
        return JobRecord(state, false)
    }

    companion object {
        private const val PHONE_START_WAIT_MS = 2500L

        private fun describeState(state: JsonBoolean): String = when (state) {
            JsonBoolean.STARTED -> "started"
            JsonBoolean.UNCONFIRMED -> "unconfirmed"
            JsonBoolean.UNCONFIRMED_NO_NOTIFICATION -> "unconfirmedNoNotification"
            JsonBoolean.ALREADY_FOREGROUND -> "alreadyForeground"
            JsonBoolean.NOTIFIED -> "notified"
            JsonBoolean.SUPPRESSED -> "suppressed"
            JsonBoolean.NOT_NEEDED -> "notNeeded"
            JsonBoolean.FAILED -> "failed"
        }
    }
}
