package app.support

import app.runtime.IdlePhase
import app.runtime.IdleResetOperator
import app.runtime.PhaseSnapshot
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared lifecycle state of an engine: the phase and generation it is in, IDLE with generation 0
 * at first. kind is fixed at construction (the Codex manager uses 9).
 */
class SharedState(val kind: Int) {
    val state = AtomicReference(PhaseSnapshot(IdlePhase.IDLE, 0L))

    fun snapshot(): PhaseSnapshot = state.get()

    fun markStarting(generation: Long) {
        state.set(PhaseSnapshot(IdlePhase.STARTING, generation))
    }

    fun markStopping(generation: Long) {
        state.set(PhaseSnapshot(IdlePhase.STOPPING, generation))
    }

    /**
     * Back to IDLE only while the state still belongs to this generation, so a late stop of an old
     * generation leaves a newer one alone.
     */
    fun markStopped(generation: Long) {
        @Suppress("UNCHECKED_CAST")
        state.updateAndGet(IdleResetOperator(generation) as java.util.function.UnaryOperator<PhaseSnapshot>)
    }
}
