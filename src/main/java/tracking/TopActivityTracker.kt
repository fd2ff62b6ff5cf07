package tracking

import app.phoneuse2.BaseFailure
import app.phoneuse2.GateDropped
import app.phoneuse2.GateSettled
import app.phoneuse2.GateStale
import app.phoneuse2.PhoneIpcHost
import app.phoneuse2.PhoneUseAgentGateState
import app.window.WindowProvider

/**
 * Holds a phone command until the gate is ready, its generation moves on, the request's window
 * closes, the wait runs out or the caller no longer wants it; polls the gate every [pollMillis].
 */
class TopActivityTracker(
    private val stateProvider: () -> PhoneUseAgentGateState,
    private val clock: () -> Long,
    private val pause: (Long) -> Unit,
    private val pollMillis: Int,
) {
    fun awaitReady(
        expectedGeneration: Long?,
        window: WindowProvider,
        maxWaitMillis: Long,
        stillWanted: () -> Boolean,
    ): BaseFailure {
        val start = clock()
        while (true) {
            val gate = stateProvider()
            val now = clock()
            val waited = now - start
            if (expectedGeneration != null && gate.generation != expectedGeneration) {
                return GateStale(gate, expectedGeneration, waited)
            }
            if (PhoneIpcHost.availabilityOf(gate).ready) return GateSettled(gate, waited)
            window.failureFor(now)?.let { return GateDropped(gate, it, waited) }
            // A wait that runs out or is no longer wanted ends on the gate as it stands.
            if (waited >= maxWaitMillis || !stillWanted()) return GateSettled(gate, waited)
            pause(pollMillis.toLong())
        }
    }
}
