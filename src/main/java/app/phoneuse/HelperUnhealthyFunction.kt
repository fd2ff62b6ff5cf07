/*
 * Forwards a four-argument call to PhoneUseRepository.applyFailure as a HELPER_UNHEALTHY failure,
 * with FAILED service and self-test states, returning its nullable Long result.
 */
package app.phoneuse

class HelperUnhealthyFunction(
    arity: Int,
    private val receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : Function4<Boolean, Boolean, Boolean, Long?, Long?> {
    override fun invoke(enabled: Boolean, backgroundAllowed: Boolean, notifications: Boolean, leaseExpiresAtSec: Long?): Long? {
        // The receiver must be a PhoneUseRepository, or the cast throws ClassCastException.
        return (receiver as PhoneUseRepository).applyFailure("HELPER_UNHEALTHY", ServiceState.FAILED, enabled, backgroundAllowed, FailureReason2.HELPER_UNHEALTHY, SelfTestState.FAILED, leaseExpiresAtSec)
    }
}
