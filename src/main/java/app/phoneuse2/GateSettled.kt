package app.phoneuse2

/** A wait on the gate state that settled. */
data class GateSettled(
    override val gate: PhoneUseAgentGateState,
    val waitedMillis: Long,
) : BaseFailure {
    override val generation: Long
        get() = waitedMillis

    /**
     * The string shows only the gate and the wait time.
     */
    override fun toString(): String = "Settled(gate=$gate, waitedMillis=$waitedMillis)"
}
