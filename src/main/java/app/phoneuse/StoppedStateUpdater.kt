/*
 * A snapshot transform that marks the helper stopped and copies connection status and failure code
 * from the outcome; kind is never read.
 */
package app.phoneuse

class StoppedStateUpdater(
  private val state: DiscoveryOutcome,
  private val kind: Int,
) : (PhoneUseSnapshot) -> PhoneUseSnapshot {
  // Every kind applies the same stopped state.
  override fun invoke(snapshot: PhoneUseSnapshot): PhoneUseSnapshot =
    snapshot.copyWith(connectionStatus = state.connection, helperStatus = SelfTestState.STOPPED, failureCode = state.failure)

}
