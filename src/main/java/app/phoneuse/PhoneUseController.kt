/*
 * Decides when and how to reconnect a wireless-debugging host session, with all state read and
 * written through injected callbacks. recover() checks the snapshot, preferences, network and a
 * one-shot attempt counter in a fixed order. When nothing refuses, it dispatches recovery and
 * records the outcome. System broadcasts and incrementCounter open a new attempt and schedule
 * recover(), as does a failed health check. scheduleHealthChecks starts a repeating checkHealth
 * that probes the host and tears it down when its build or status no longer match. recoveryFuture
 * and pendingEpoch are guarded by lock, and the attempt counter by its own lock.
 */
package app.phoneuse

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import app.broadcast.BroadcastGate
import app.diagnostics2.DeviceDiagnostics
import app.adb.transport.BuildInfo
import app.adb.transport.HostEngine
import app.adb.transport.HostState
import app.adb.transport.StopReason
import app.adb.transport.PhoneHost
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every state read, preference-dependent decision and side effect comes in as a constructor
 * lambda. The class itself only sequences those calls and owns the scheduled tasks and the attempt
 * counter.
 */
internal class PhoneUseController(
    val context: Context,
    val connectivityManager: ConnectivityManager,
    val environment: ConnectionMonitor,
    val preferences: PhoneUsePreferences,
    val executor: ExecutorService,
    val scheduler: ScheduledExecutorService,
    val lock: Any,
    val statusProvider: (Long) -> WirelessDebuggingState,
    val stateProvider: () -> PhoneUseSnapshot,
    val sessionProvider: () -> PhoneHost?,
    val healthCheck: () -> BuildInfo,
    val healthGate: (Long) -> Boolean,
    val isEpochCurrent: (Long) -> Boolean,
    val isSessionActive: (Long) -> Boolean,
    val onRecoveryRequest: (PhoneUseSnapshot) -> Boolean,
    val isTrustedNetwork: (PhoneUseNetworkState) -> Boolean,
    val onReset: () -> Unit,
    val onStart: () -> Long,
    val onStop: () -> Boolean?,
    val isWifiDebugging: (Long) -> Boolean,
    val isLocked: () -> Boolean,
    val isUserLocked: () -> Boolean,
    val lockedState: () -> Boolean,
    val onRefresh: () -> Unit,
    val resetTimer: (Boolean, Boolean, Boolean, Long) -> Long?,
    val approvalStore: (Long, (PhoneUseSnapshot) -> PhoneUseSnapshot) -> Unit,
    val refusalDispatcher: (Long, FailureReason) -> Unit,
    val onResume: (Boolean) -> Unit,
    val approvalAction: (Long, Boolean, Boolean) -> Unit,
    val onScreenOff: () -> Unit,
    val onUserPresent: () -> Unit,
    val onBootCompleted: () -> Unit,
    val recoveryDispatcher: (Long, PhoneUseNetworkState) -> Unit,
) {
    /**
     * The single repeating health-check task; scheduleHealthChecks cancels the old one before
     * replacing it.
     */
    private var recoveryFuture: ScheduledFuture<*>? = null
    /**
     * Epoch that recoveryFuture was scheduled for, so checkHealth cancels the task only when it
     * belongs to that epoch.
     */
    private var pendingEpoch: Long? = null
    // Set once setup has been resumed; kept in memory only, so it resets with the process.
    @Volatile private var setupResumed = false
    private val started = AtomicBoolean(false)
    /**
     * An attempt is open while startedAtMs differs from lastSeenMs. Broadcasts and
     * incrementCounter raise startedAtMs, and an approved recovery copies it into lastSeenMs. Both
     * fields are touched only under changeCounter.lock.
     */
    private val changeCounter = SessionState(1)
    val acknowledgedCounter = SessionState(0)
    /**
     * Built with canRecoverWithoutUserAction as its predicate and recover() as its action;
     * onSystemBroadcast consults it.
     */
    val approvalGate = BroadcastGate(::canRecoverWithoutUserAction) {
        recover()
    }

    /**
     * True only when the feature is enabled, the privacy notice is accepted, the user has not
     * stopped it and a pairing exists.
     */
    private fun canRecoverWithoutUserAction(): Boolean {
        val snap = stateProvider()
        return snap.enabled && snap.privacyNoticeAccepted && !preferences.userStopped && preferences.isPaired()
    }

    /**
     * Afterwards recover() skips the one-time setup-resume branch for the rest of the process.
     */
    fun markResumed() {
        setupResumed = true
    }

    // --- recovery ---

    fun recover() {
        onRefresh()
        val snap = stateProvider()
        // Nothing to do when the snapshot's generation already has an active session.
        if (isSessionActive(snap.generation)) return
        val userStopped = preferences.userStopped
        val paired = preferences.isPaired()
        val locked = isLocked()
        val freshSelfTest = preferences.isRequireFreshSelfTest()
        // The setup-resume branch applies only to an unpaired, unlocked device that requires a
        // fresh self-test; it hands off to onResume(true) instead of attempting a connection.
        if (snap.enabled && snap.privacyNoticeAccepted && !userStopped && !paired && !locked &&
            freshSelfTest && !setupResumed
        ) {
            // Setup is resumed at most once per process.
            setupResumed = true
            DeviceDiagnostics.log("CTL_SETUP_RESUME", snap.generation)
            onResume(true)
            return
        }
        val network = environment.getNetworkState()
        val prerequisitesReady = ForegroundHelperProvider.isReady(snap.prerequisites, true)
        val stopped = preferences.userStopped
        val userLocked = isUserLocked()
        val isPaired = preferences.isPaired()
        val connected = network.connected
        // An attempt is available while a counted change has not been consumed yet.
        val attemptAvailable = synchronized(changeCounter.lock) {
            changeCounter.lastSeenMs != changeCounter.startedAtMs
        }
        val stopRequested = PhoneUseStop.requested.get()
        // The first matching reason wins. For example, a feature that is disabled and also
        // unpaired reports FEATURE_OFF, and ATTEMPT_SPENT is reported only when every other check
        // passes.
        val refusal = when {
            !snap.enabled -> RefusalReason.FEATURE_OFF
            !snap.privacyNoticeAccepted -> RefusalReason.PRIVACY_NOT_ACCEPTED
            stopped || stopRequested -> RefusalReason.USER_STOPPED
            userLocked -> RefusalReason.LOCKED
            !prerequisitesReady -> RefusalReason.PREREQUISITES
            !isPaired -> RefusalReason.NOT_PAIRED
            !connected -> RefusalReason.NO_WIFI
            !attemptAvailable -> RefusalReason.ATTEMPT_SPENT
            else -> null
        }
        if (refusal != null) {
            DeviceDiagnostics.log(
                "CTL_RECOVERY_SKIP",
                snap.generation,
                "refusal" to refusal.label,
                "enabled" to snap.enabled,
                "privacy" to snap.privacyNoticeAccepted,
                "userStopped" to preferences.userStopped,
                "locked" to lockedState(),
                "prerequisites" to prerequisitesReady,
                "paired" to preferences.isPaired(),
                "connected" to network.connected,
                "identityKnown" to network.hasBssid,
                "connection" to snap.connectionStatus,
            )
            // Other refusals are only logged; a missing connection also resets the stored status
            // to IDLE.
            if (refusal == RefusalReason.NO_WIFI) {
                approvalStore(snap.generation) { it.copyWith(connectionStatus = ServiceState.IDLE) }
                return
            }
        } else {
            // An approved recovery acts only when no connection is already established or in
            // progress; otherwise it does nothing and leaves the attempt unconsumed.
            if (snap.connectionStatus != ServiceState.CONNECTED &&
                snap.connectionStatus != ServiceState.CONNECTING
            ) {
                // The attempt is consumed before dispatch. For example, with startedAtMs 4 and
                // lastSeenMs 3, lastSeenMs becomes 4, so a second recover() before another
                // broadcast refuses with ATTEMPT_SPENT.
                synchronized(changeCounter.lock) {
                    if (changeCounter.lastSeenMs != changeCounter.startedAtMs) {
                        changeCounter.lastSeenMs = changeCounter.startedAtMs
                    }
                }
                recoveryDispatcher(snap.generation, network)
                val trusted = isTrustedNetwork(network)
                DeviceDiagnostics.log(
                    "CTL_RECOVERY_APPROVED",
                    snap.generation,
                    "trustedNetwork" to trusted,
                    "identityKnown" to network.hasBssid,
                )
                approvalStore(snap.generation) { it.copyWith(networkIdentityKnown = network.hasBssid, trustedNetwork = trusted) }
                // ENABLED continues through approvalAction, NEEDS_APPROVAL waits without a store,
                // and GRANT_FAILED reports a permission failure.
                when (statusProvider(snap.generation)) {
                    WirelessDebuggingState.ENABLED -> {
                        approvalAction(snap.generation, true, true)
                    }
                    WirelessDebuggingState.NEEDS_APPROVAL -> {}
                    WirelessDebuggingState.GRANT_FAILED -> {
                        refusalDispatcher(snap.generation, FailureReason.PERMISSION_GRANT_FAILED)
                    }
                    // The system turned the setting back off, so the status becomes
                    // NEEDS_WIRELESS_DEBUG_APPROVAL with no failure code.
                    WirelessDebuggingState.REVERTED -> {
                        DeviceDiagnostics.log(
                            "CTL_RECOVERY_REFUSED",
                            snap.generation,
                            "wirelessDebugEnabled" to false,
                            "error" to "system_reverted_setting",
                        )
                        val outcome = DiscoveryOutcome(ServiceState.NEEDS_WIRELESS_DEBUG_APPROVAL, FailureReason2.NONE)
                        approvalStore(snap.generation) {
                            it.copyWith(connectionStatus = outcome.connection, failureCode = outcome.failure)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs periodically on the scheduler for one epoch and host. It returns quietly while the
     * build, host status and gate all agree; otherwise it tears the host down and either schedules
     * recover() or, if the user stopped, ends the checks.
     */
    fun checkHealth(epoch: Long, proxy: HostEngine, build: BuildInfo) {
        if (!isEpochCurrent(epoch)) return
        // A failed gate only triggers a refresh, never a teardown.
        if (!healthGate(epoch)) {
            DeviceDiagnostics.log(
                "CTL_HEALTH_GATE", epoch,
                "gateOk" to false,
                "action" to "refresh",
            )
            onRefresh()
            return
        }
        val snap = stateProvider()
        // Stops when a newer generation exists or the helper is no longer ready.
        if (snap.generation != epoch || snap.helperStatus != SelfTestState.READY) { return }
        // Only the host this check was scheduled for is probed.
        val hostReplaced = synchronized(lock) { sessionProvider() !== proxy }
        if (hostReplaced) return
        // A throwing build probe yields null, which never equals build and so counts as a
        // mismatch.
        val currentBuild = runCatching { healthCheck() }.getOrNull()
        // A proxy that is not a PhoneHost, or a throwing status call, both end up as a null
        // status.
        val status = runCatching { (proxy as PhoneHost).currentStatus() }.getOrNull()
        val builtOk = currentBuild == build
        val statusOk = status != null && status.epoch == epoch &&
            status.state == HostState.ACTIVE && status.build == build
        val live = healthGate(epoch)
        DeviceDiagnostics.log(
            "CTL_HEALTH",
            epoch,
            "buildOk" to builtOk,
            "hostState" to (status?.state?.name ?: "none"),
            "hostCode" to (status?.code?.name ?: "none"),
            "gateOk" to live,
        )
        // Healthy only when the build matches, the host reports ACTIVE for this epoch and build,
        // and the gate still passes.
        if (builtOk && statusOk && live) return
        // Checked again because the probes above may have taken long enough for the epoch to move
        // on.
        if (!isEpochCurrent(epoch)) return
        // The helper process is stopped only when the host is missing or not ACTIVE, not for a
        // build mismatch alone.
        if (status == null || status.state != HostState.ACTIVE) {
            HelperProcess.stop(false)
        }
        val s = stateProvider()
        if (s.generation != epoch || s.helperStatus != SelfTestState.READY) { return }
        // A null from resetTimer aborts the teardown, leaving the host untouched.
        val nextGeneration = resetTimer(s.enabled, s.privacyNoticeAccepted, preferences.userStopped, epoch) ?: return
        runCatching { (proxy as PhoneHost).deactivate(StopReason.REPLACED) }
        // With the user still opted in, recovery retries after 500 ms; otherwise the repeating
        // check for this epoch is cancelled and the new generation is marked IDLE.
        if (!preferences.userStopped) {
            scheduleRecheck(500L)
        } else {
            synchronized(lock) {
                if (pendingEpoch == epoch) recoveryFuture?.cancel(false)
            }
            approvalStore(nextGeneration) { it.copyWith(connectionStatus = ServiceState.IDLE) }
        }
    }

    // --- system broadcast (receiver) ---

    fun onSystemBroadcast(action: String?) {
        val generation = stateProvider().generation
        DeviceDiagnostics.log("CTL_SYSTEM_BROADCAST", generation, "action" to when (action) {
            Intent.ACTION_SCREEN_OFF -> "screen_off"
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> "locked_boot_completed"
            Intent.ACTION_BOOT_COMPLETED -> "boot_completed"
            Intent.ACTION_USER_PRESENT -> "user_present"
            else -> "other"
        })
        // Screen-off is handled and ends there; any unlisted or null action is only logged.
        when (action) {
            Intent.ACTION_SCREEN_OFF -> {
                onScreenOff()
                return
            }
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_PRESENT -> {}
            else -> { return }
        }
        onUserPresent()
        onRefresh()
        // Boot and user-present open a fresh recovery attempt, the same way incrementCounter does.
        synchronized(changeCounter.lock) {
            changeCounter.startedAtMs += 1L
        }
        // An immediate recovery through the gate is tried only for actions in BroadcastGate.set,
        // and anything it throws is swallowed.
        if (action in BroadcastGate.set && approvalGate.canRecover()) {
            runCatching { approvalGate.onRecover() }
        }
        // The delayed recover() is scheduled whether or not the gate ran.
        scheduleRecheck(600L)
    }

    /**
     * Opens one more recovery attempt; calling it twice before recover() still permits only one
     * attempt.
     */
    fun incrementCounter() {
        synchronized(changeCounter.lock) {
            changeCounter.startedAtMs += 1L
        }
    }

    // --- health checks ---

    fun scheduleHealthChecks(epoch: Long, proxy: HostEngine, build: BuildInfo) {
        // The check is scheduled only when the epoch, the exact host instance and helper readiness
        // all still match.
        synchronized(lock) {
            if (stateProvider().generation != epoch || sessionProvider() !== proxy ||
                stateProvider().helperStatus != SelfTestState.READY
            ) return
            recoveryFuture?.cancel(false)
            pendingEpoch = epoch
            // The first check runs after 15 s, then 20 s after each previous run finishes.
            recoveryFuture = scheduler.scheduleWithFixedDelay(
                Runnable { checkHealth(epoch, proxy, build) },
                15000L, 20000L, TimeUnit.MILLISECONDS
            )
        }
    }

    fun scheduleRecheck(delayMs: Long) {
        // A one-shot run that is not kept in recoveryFuture, so it cannot be cancelled here, and
        // repeated calls queue repeated recover() runs.
        scheduler.schedule(
            Runnable { recover() }, delayMs, TimeUnit.MILLISECONDS
        )
    }
}
