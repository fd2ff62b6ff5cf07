/*
 * Snapshot transform that overwrites the status, consent and network fields with values captured
 * at construction, leaving generation, revision, prerequisites, file access and setup unchanged.
 * networkIdentityKnown is read from networkProbe.hasBssid on each invoke, not at construction.
 * selfTestPassed and currentNetworkApprovedForSession are set to false on every call.
 */
package app.phoneuse

class SnapshotUpdater(
    private val networkProbe: PhoneUseNetworkState,
    private val enabled: Boolean,
    private val privacyNoticeAccepted: Boolean,
    private val identityStatus: PairingState2,
    private val connectionStatus: ServiceState,
    private val helperStatus: SelfTestState,
    private val failureCode: FailureReason2,
    private val disableWirelessDebugOnStop: Boolean,
    private val trustedNetwork: Boolean,
    private val setupObservations: PhoneUseSetupObservations,
) : (PhoneUseSnapshot) -> PhoneUseSnapshot {
    override fun invoke(snapshot: PhoneUseSnapshot): PhoneUseSnapshot {
        val networkIdentityKnown = networkProbe.hasBssid
        return snapshot.copyWith(
            privacyNoticeAccepted = privacyNoticeAccepted,
            enabled = enabled,
            identityStatus = identityStatus,
            connectionStatus = connectionStatus,
            helperStatus = helperStatus,
            failureCode = failureCode,
            disableWirelessDebugOnStop = disableWirelessDebugOnStop,
            trustedNetwork = trustedNetwork,
            networkIdentityKnown = networkIdentityKnown,
            currentNetworkApprovedForSession = false,
            selfTestPassed = false,
            setupObservations = setupObservations,
        )
    }
}
