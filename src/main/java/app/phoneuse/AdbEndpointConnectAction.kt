/*
 * Registers one discovered ADB endpoint with the session of a live generation, flags the attempt
 * as connected, and schedules a connect task with a new AdbOperation limited to the session's
 * remaining time.
 */
package app.phoneuse

import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint
import com.bririlor.bririlor.phoneuse.adb.AdbOperation
import java.util.concurrent.atomic.AtomicBoolean

internal class AdbEndpointConnectAction(
    val owner: PhoneUseRepository,
    val generation: Long,
    val connected: AtomicBoolean,
    val operation: AdbOperation,
    val attempt: PhaseAction,
    val wirelessRetry: Boolean,
) : (AdbEndpoint) -> Unit {
    override fun invoke(endpointValue: AdbEndpoint) {
        if (!owner.isActive(generation)) return
        val shouldConnect = synchronized(owner.lock) {
            owner.isActive(generation) && owner.session.tryAddEndpoint(generation, endpointValue)
        }
        if (!shouldConnect) return
        connected.set(true)
        val remaining = synchronized(owner.lock) { owner.session.timeLeft() }
        // With no time left nothing is scheduled, yet the endpoint stays added and connected stays
        // true.
        if (remaining <= 0L) return
        val operation = AdbOperation(remaining)
        val accepted = synchronized(owner.lock) {
            if (!owner.isActive(generation)) {
                false
            } else {
                // Swaps the active operation only if it is still the one this action was built
                // with; a newer operation is left alone.
                if (owner.activeOperation === this.operation) owner.activeOperation = operation
                true
            }
        }
        if (!accepted) {
            operation.close()
        } else {
            owner.executor.execute(AdbConnectTask(owner, generation, endpointValue, operation, attempt, wirelessRetry))
        }
    }
}
