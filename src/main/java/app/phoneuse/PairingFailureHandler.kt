/*
 * Fails a session regardless of the throwable: mode 0 reports CONNECTION_FAILED, and any other
 * mode reports PAIRING_FAILED.
 */
package app.phoneuse

internal class PairingFailureHandler(
    private val repository: PhoneUseRepository,
    private val sessionId: Long,
    private val mode: Int,
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        when (mode) {
            0 -> repository.failSession(sessionId, FailureReason2.CONNECTION_FAILED)
            else -> repository.failSession(sessionId, FailureReason2.PAIRING_FAILED)
        }
    }
}
