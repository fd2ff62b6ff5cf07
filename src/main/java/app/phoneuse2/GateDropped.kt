/*
 * Records a gate wait that ended with an error code; its generation property returns waitedMillis.
 */
package app.phoneuse2

import app.gate.ErrorCode

data class GateDropped(
    override val gate: PhoneUseAgentGateState,
    val failure: ErrorCode,
    val waitedMillis: Long,
) : BaseFailure {
    override val generation: Long
        get() = waitedMillis

    override fun toString(): String =
        "Dropped(gate=$gate, failure=$failure, waitedMillis=$waitedMillis)"
}
