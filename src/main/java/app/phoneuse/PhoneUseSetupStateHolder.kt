/*
 * Keeps the current setup readings and calls the publisher when they change. publishReadings swaps
 * the readings under the lock, re-reading all of them or one phase's group when clock returns
 * true. Keep-alive changes go through scheduleFlush, which merges requests and queues one task on
 * the scheduler's executor 250 ms later.
 */
package app.phoneuse

import app.dispatch.TaggedDispatcher
import app.dispatch.TaskRunnable
import app.runtime.KeepAliveState
import app.runtime.TaskInvoker
import app.scheduling.ExecutorScheduler
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

public class PhoneUseSetupStateHolder internal constructor(
    private val bridge: SetupObserver,
    private val scheduler: ExecutorScheduler,
    internal val clock: () -> Boolean,
    private val publisher: (Boolean) -> Unit,

) {
    /**
     * Guards readings, flushScheduled and flushRequested in the methods shown.
     */
    internal val lock: Any = Any()

    /** The app context the readings are taken in. */
    internal val context: android.content.Context get() = bridge.context
    private var readings: PhoneUseSetupReadings = PhoneUseSetupReadings.EMPTY
    internal var pendingPhase: SetupStep? = null
    internal var pendingJob: TaggedDispatcher? = null
    internal var lastFlushTime: Long = 0
    /**
     * While this is true, further scheduleFlush calls queue no extra task.
     */
    internal var flushScheduled: Boolean = false
    /**
     * Accumulates the OR of every requested value passed to scheduleFlush.
     */
    internal var flushRequested: Boolean = false

    // A null phase re-reads everything; otherwise only the readings of that phase are refreshed.
    internal fun applyPhase(current: PhoneUseSetupReadings, phase: SetupStep?): PhoneUseSetupReadings =
        when (phase) {
            null -> PhoneUseSetupReadings(
                developerOptionsEnabled = bridge.isDevelopmentEnabled(),
                wirelessDebugEnabled = bridge.isAdbWifiEnabled(),
                notifications = bridge.createPlatformInfo(),
                batteryExempt = bridge.isIgnoringBatteryOptimizations2(),
                keepAliveRunning = KeepAliveState.ready,
                keepAliveRestricted = bridge.isAvailable(),
            )

            SetupStep.NOTIFICATIONS -> current.copy(notifications = bridge.createPlatformInfo())

            // For example, BACKGROUND keeps the developer, wireless and notification readings and
            // re-reads only these three. keepAliveRunning comes from KeepAliveState, not from the
            // bridge.
            SetupStep.BACKGROUND -> current.copy(
                batteryExempt = bridge.isIgnoringBatteryOptimizations2(),
                keepAliveRunning = KeepAliveState.ready,
                keepAliveRestricted = bridge.isAvailable(),
            )

            SetupStep.DEVELOPER_OPTIONS -> current.copy(developerOptionsEnabled = bridge.isDevelopmentEnabled())
            SetupStep.WIRELESS_DEBUGGING -> current.copy(wirelessDebugEnabled = bridge.isAdbWifiEnabled())
        }

    /**
     * When reset is true, the result starts from EMPTY, so readings outside the phase stay null.
     * If clock is also false, the readings become EMPTY itself.
     */
    internal fun publishReadings(forced: Boolean, phase: SetupStep?, reset: Boolean) {
        val unchanged = synchronized(lock) {
            val current = readings
            var next = if (reset) PhoneUseSetupReadings.EMPTY else current
            // Readings are only refreshed while the gate allows it.
            if (clock()) next = applyPhase(next, phase)
            readings = next
            // Data-class equality compares every reading, so a refresh with identical values
            // counts as unchanged unless forced or reset.
            !forced && !reset && next == current
        }
        // The publisher runs outside the lock and receives the forced flag.
        if (!unchanged) publisher(forced)
    }

    /** The keep-alive service started or stopped: the background readings are read again soon. */
    fun onKeepAliveStateChanged(running: Boolean) {
        // A false value leaves any earlier true request in flushRequested.
        scheduleFlush(running)

    }

    internal fun scheduleFlush(requested: Boolean) {

        val shouldSchedule = synchronized(lock) {
            flushRequested = flushRequested or requested
            if (flushScheduled) return@synchronized false
            flushScheduled = true
            true
        }
        if (!shouldSchedule) return
        val deadline = TaskInvoker(this, 6)
        // The scheduler's executor must be a ScheduledExecutorService, or this cast throws
        // ClassCastException.
        val executor = scheduler.executor as ScheduledExecutorService
        executor.schedule(TaskRunnable(deadline, 9), 250, TimeUnit.MILLISECONDS)
    }
}
