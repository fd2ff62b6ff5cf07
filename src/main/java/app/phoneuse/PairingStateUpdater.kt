/*
 * Works as a function from snapshot to snapshot, returning a copy with prerequisites, network
 * trust and setup observations set from the constructor values.
 */
package app.phoneuse

class PairingStateUpdater(
    val prerequisites: PhoneUsePrerequisitesSnapshot,
    val permissionConfirmed: Boolean,
    val network: PhoneUseNetworkState,
    val hasValidGeneration: Boolean,
    val settingsSnapshot: PhoneUseSetupObservations,
) : (PhoneUseSnapshot) -> PhoneUseSnapshot {
    override fun invoke(state: PhoneUseSnapshot): PhoneUseSnapshot {
        // Fields are renamed here: permissionConfirmed sets trustedNetwork and hasValidGeneration
        // sets currentNetworkApprovedForSession.
        return state.copyWith(
            prerequisites = prerequisites,
            trustedNetwork = permissionConfirmed,
            networkIdentityKnown = network.hasBssid,
            currentNetworkApprovedForSession = hasValidGeneration,

            setupObservations = settingsSnapshot,
        )
    }
}
