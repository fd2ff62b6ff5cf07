package app.phoneuse2

/**
 * How a wait on the gate ended: settled, stale or dropped. Each carries the gate it ended on and
 * reports the time it waited as its generation value.
 */
sealed interface BaseFailure {
    val gate: PhoneUseAgentGateState
    val generation: Long
}
