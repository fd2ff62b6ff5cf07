package app.phoneuse2

import app.tasks.SessionClaim
import app.window.WindowProvider
import java.util.concurrent.atomic.AtomicReference

/**
 * Answers the refusals that depend on the live gate: a done that arrives while the phone is
 * locked or the session inactive is held until the gate settles or the request's window closes,
 * and then refused from the gate as it stands.
 */
class GateStateSource(
    private val stateProvider: () -> PhoneUseAgentGateState,
    private val clock: () -> Long,
    private val pause: (Long) -> Unit,
) {
    fun deferRefusal(
        gate: PhoneUseAgentGateState,
        writer: PhoneIpcResponseWriter,
        dispatchState: SessionClaim?,
        reason: String,
        window: WindowProvider,
    ) {
        var live = gate
        while (!live.unlocked || !live.sessionActive) {
            if (window.failureFor(clock()) != null || live.generation != gate.generation) break
            pause(POLL_MS)
            live = stateProvider()
        }
        if (live.unlocked && live.sessionActive && live.generation == gate.generation) {
            // The gate opened in time: the done ends the task as usual.
            writer.writeDone("finished")
            return
        }
        sendRefusal(live, writer, dispatchState != null, reason)
    }

    companion object {
        private const val POLL_MS = 250L

        /** The refusal an agent session stands on, once one was persisted. */
        val standingRefusal = AtomicReference<PhoneUseAvailability?>(null)

        /** Refuses with the availability of [gate]; [persistRefusal] keeps it as the standing one. */
        fun sendRefusal(gate: PhoneUseAgentGateState, writer: PhoneIpcResponseWriter, persistRefusal: Boolean, reason: String? = null) {
            val availability = PhoneIpcHost.availabilityOf(gate)
            if (persistRefusal) standingRefusal.set(availability)
            val status = availability.code ?: HttpStatus.SESSION_NOT_ACTIVE
            PhoneIpcResponseWriter.writeError(
                writer, status, null, reason ?: availability.reason,
                recovery = PhoneIpcErrorDetail(
                    reason = availability.reason,
                    userAction = availability.userAction,
                    retry = availability.retry.wireName,
                    generation = availability.generation,
                    execution = "not_sent",
                ),
            )
        }
    }
}
