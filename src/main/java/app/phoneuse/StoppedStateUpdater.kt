package app.phoneuse

/**
 * Replaces connection and failure reason with the outcome's and marks the self-test stopped.
 */
class StoppedStateUpdater(
  private val state: ConnectionOutcome,
  private val kind: Int,
) : (PhoneUseSnapshot) -> PhoneUseSnapshot {
  // Every kind applies the same stopped state.
  override fun invoke(snapshot: PhoneUseSnapshot): PhoneUseSnapshot =
    snapshot.copy(connection = state.connection, selfTest = SelfTestState.STOPPED, failureReason = state.failureReason)
}
