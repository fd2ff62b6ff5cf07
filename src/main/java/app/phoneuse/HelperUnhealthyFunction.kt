package app.phoneuse

import kotlin.jvm.internal.FunctionReference

/**
 * Binds a four-argument call to the receiver's applyFailure with fixed helper-unhealthy failure
 * values.
 */
class HelperUnhealthyFunction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : FunctionReference(
    arity,
    receiver,
    owner,
    name,
    signature,
    flags
), Function4<Boolean, Boolean, Boolean, Long?, Long?> {
    override fun invoke(enabled: Boolean, backgroundAllowed: Boolean, notifications: Boolean, leaseExpiresAtSec: Long?): Long? {
        // The receiver must be a ConnectionPhase, or the cast throws ClassCastException.
        return (receiver as ConnectionPhase).applyFailure("HELPER_UNHEALTHY", ServiceState.FAILED, enabled, backgroundAllowed, FailureReason2.HELPER_UNHEALTHY, SelfTestState.FAILED, leaseExpiresAtSec)
    }
}
