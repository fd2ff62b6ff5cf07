package app.phoneuse

/**
 * Kind 0 takes a network state, kind 1 a transport string; the public constructors fix the kind.
 */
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
        snapshot.copy(
          failureReason = FailureReason.NONE,
          staticTriggerActive = authenticated,
          hasNetworkBssid = state.hasBssid(),
          triggerChecked = true,
        )
      }
      else -> {
        // A non-null transport counts as both trigger and BSSID, and the connection resets to
        // IDLE.
        val transport = source as String?
        snapshot.copy(
          connection = ConnectionState.IDLE,
          failureReason = FailureReason.NONE,
          staticTriggerActive = authenticated || transport != null,
          hasNetworkBssid = transport != null,
          triggerChecked = true,
        )
      }
    }
}
