package app.phoneuse2

/** A wait on the gate state that ended with a stale generation. */
data class GateStale(
    override val gate: PhoneUseAgentGateState,
    val expected: Long,
    val waitedMillis: Long,
) : BaseFailure {
    override val generation: Long
        get() = waitedMillis

    /**
     * The string shows the expected value next to the gate and the wait time.
     */
    override fun toString(): String =
        "Stale(gate=$gate, expected=$expected, waitedMillis=$waitedMillis)"
}
