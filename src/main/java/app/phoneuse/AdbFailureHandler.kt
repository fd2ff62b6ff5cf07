/*
 * Reacts to an ADB connection error for one generation and attempt. It first clears the owner's
 * active and connect operations if they are the ones this attempt owns. It then stays silent while
 * the session's current attempt still has pending endpoints, or when the session does not accept
 * this attempt. Otherwise, unless the error is a cancellation, it picks a waiting or approval
 * state and stops recovery for a recovery attempt. Finally it either fails the session or enqueues
 * a stopped-state update, depending on retryAllowed.
 */
package app.phoneuse

import app.diagnostics2.DeviceDiagnostics
import com.bririlor.bririlor.phoneuse.adb.AdbError
import com.bririlor.bririlor.phoneuse.adb.AdbOperation
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class AdbFailureHandler(
    val owner: PhoneUseRepository,
    val recovery: Boolean,
    val generation: Long,
    val retryAllowed: AtomicBoolean,
    val operation: AdbOperation,
    val connectionRef: AtomicReference<AdbOperation>,
    val attempt: PhaseAction,
) : (AdbError) -> Unit {
    override fun invoke(errorValue: AdbError) {
        synchronized(owner.lock) {
            if (owner.activeOperation === operation) owner.activeOperation = null
            if (owner.connectOperation === connectionRef.get()) owner.connectOperation = null
        }
        // The failure is deferred while the current attempt still has endpoints left to try.
        val deferred = synchronized(owner.lock) {
            val session = owner.session
            val token = attempt.id
            if (generation == session.generation) {
                val current = session.connectAction
                if (current != null && current.id == token) {
                    session.failureDeferred = true
                    // failureDeferred is set even when nothing is pending; the result is true only
                    // if an endpoint remains.
                    session.pendingEndpoint != null || session.pendingEndpoints.isNotEmpty()
                } else {
                    false
                }
            } else {
                false
            }
        }
        if (deferred || !synchronized(owner.lock) { owner.session.acceptConnection(generation, attempt.id) }) return
        if (errorValue == AdbError.CANCELLED) return
        val debuggingEnabled = owner.setupObserver.isAdbWifiEnabled()
        // Recovery takes precedence; otherwise a wireless debugging check equal to false gives
        // DEBUGGING_DISABLED, and any other value gives CONNECTION_FAILED.
        val update = when {
            recovery -> DiscoveryOutcome(
                ServiceState.NEEDS_WIRELESS_DEBUG_APPROVAL,
                FailureReason2.NONE,
            )
            debuggingEnabled == false -> DiscoveryOutcome(
                ServiceState.WAITING_FOR_WIRELESS_DEBUGGING,
                FailureReason2.DEBUGGING_DISABLED,
            )
            else -> DiscoveryOutcome(
                ServiceState.WAITING_FOR_WIRELESS_DEBUGGING,
                FailureReason2.CONNECTION_FAILED,
            )
        }
        if (recovery) {
            DeviceDiagnostics.log(
                "CTL_RECOVERY_REFUSED",
                generation,
                "wirelessDebugEnabled" to debuggingEnabled,
                "error" to errorValue,
            )
            synchronized(owner.lock) {
                if (owner.isActive(generation)) {
                    owner.stopRecovery()
                }
            }
        }
        // When retryAllowed is set, the chosen update is ignored and the session is failed with
        // CONNECTION_FAILED.
        if (retryAllowed.get()) owner.failSession(generation, FailureReason2.CONNECTION_FAILED)
        else owner.enqueue(generation, StoppedStateUpdater(update, 1))
    }
}
