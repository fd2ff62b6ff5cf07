/*
 * A snapshot transform whose constructor sets kind, which picks the branch in invoke. The
 * network-state form clears the failure, approves the network for the session, sets trust from
 * authenticated, and takes identity from hasBssid. The transport form also sets IDLE and treats a
 * non-null transport as both trusted and identified.
 */
package app.phoneuse

class StateUpdater private constructor(
  private val kind: Int,
  private val source: Any?,
  private val authenticated: Boolean,
) : (PhoneUseSnapshot) -> PhoneUseSnapshot {
  constructor(state: PhoneUseNetworkState, authenticated: Boolean) : this(0, state, authenticated)

  constructor(transport: String?, authenticated: Boolean) : this(1, transport, authenticated)

  override fun invoke(snapshot: PhoneUseSnapshot): PhoneUseSnapshot =
    when (kind) {
      0 -> {
        val state = source as PhoneUseNetworkState
        snapshot.copyWith(
          failureCode = FailureReason2.NONE,
          trustedNetwork = authenticated,
          networkIdentityKnown = state.hasBssid,
          currentNetworkApprovedForSession = true,
        )
      }
      else -> {
        // Example: a null transport with authenticated false gives trustedNetwork false and
        // networkIdentityKnown false.
        val transport = source as String?
        snapshot.copyWith(
          connectionStatus = ServiceState.IDLE,
          failureCode = FailureReason2.NONE,
          trustedNetwork = authenticated || transport != null,
          networkIdentityKnown = transport != null,
          currentNetworkApprovedForSession = true,

        )
      }
    }
}
