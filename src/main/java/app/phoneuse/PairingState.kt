package app.phoneuse

/**
 * Snapshot of the setup input used to compute what the pairing flow should be doing next.
 */
class PairingState(val source: PhoneUseSetupInput) {
    val state = source.snapshot
    val deviceId = state.generation
    val now = source.nowMonotonicMs

    /**
     * A candidate counts only while it is on the current network epoch and its lease is unexpired;
     * now equal to the expiry is already expired.
     */
    fun PhoneUseServiceEvidence?.isValidCandidate(): Boolean =
        this != null &&
            networkEpoch == source.currentNetworkEpoch &&
            now < leaseExpiresAtMonotonicMs

    /**
     * With checkAttempt false, the attempt id is not compared; generation and deadline still must
     * match.
     */
    fun PhoneUseSetupJob?.matchesSession(checkAttempt: Boolean): Boolean =
        this != null &&
            generation == deviceId &&
            now < deadlineMonotonicMs &&
            (!checkAttempt || attemptId == source.pairingAttemptId)

    val bonded = state.enabled && state.privacyNoticeAccepted

    // --- Permission booleans ---
    // "No signal" (null) and "denied" (false) both count as not usable.
    val allConfirmed = source.appNotificationsUsable == true &&
        source.setupChannelUsable == true &&
        source.setupChannelGroupUsable == true

    // --- System cleanliness ---
    val cleanupGateSafe = state.prerequisites.batteryOptimizationIgnored == true &&
        state.prerequisites.keepAliveLastSkipReason == null &&
        source.keepAliveRunning == true

    // --- Developer flow ---
    val needsHelper = state.prerequisites.developerOptionsEnabled == true ||
        state.prerequisites.developerOptionsRedacted && source.developerOptionsSelfConfirmed

    // --- Wireless debugging ---
    val wifiConnected = state.prerequisites.wifiConnected == true
    /**
     * The && binds tighter than ||, so a live direct session alone allows framework pairing.
     */
    val canStartFrameworkPairing = source.directSessionLive || wifiConnected && !source.networkApprovalNeeded

    // --- Pairing/connection ---
    val isPaired = state.identityStatus === PairingState2.PAIRED
    // A live direct session counts as connected; otherwise the connected
    // service must be authenticated for the current generation.
    val isConnected = source.directSessionLive ||
        (state.connectionStatus === ServiceState.CONNECTED &&
            source.authenticatedConnectionGeneration == deviceId)
    val transportActive = source.directSessionLive || isConnected ||
        (source.wirelessDebugEnabled == true &&
            (source.pairingEndpoint.isValidCandidate() ||
                source.connectService.isValidCandidate()))

    // --- Attempt states ---
    val selfTestRunning = source.helperConfirmedGeneration == deviceId && (state.helperStatus === SelfTestState.READY
        || state.helperStatus === SelfTestState.SELF_TESTING
        || state.helperStatus === SelfTestState.CHECKING)
    /**
     * Unlike selfTestRunning, only READY counts here, and pairing plus connection are also
     * required.
     */
    val helperFullyReady = isPaired && isConnected &&
        source.helperConfirmedGeneration == deviceId && state.helperStatus === SelfTestState.READY
    /**
     * A stored pass counts only while the helper is fully ready for this generation.
     */
    val currentPassed = helperFullyReady && state.selfTestPassed

    // Compare against the current generation.
    val acknowledged = source.safePageAcknowledgedGeneration == deviceId

    /**
     * A reported failure takes precedence over the one derived from the stored pairing error.
     */
    fun currentFailure(): FailureReason? = source.retryReason ?: failureFor(state.failureCode)

    companion object {
        // Maps the snapshot's failure code to the setup failure it shows; null when there is none.
        @JvmStatic
        fun failureFor(error: FailureReason2): FailureReason? =
            when (error) {
                FailureReason2.NONE, FailureReason2.UNKNOWN, FailureReason2.DEBUGGING_DISABLED,
                FailureReason2.BACKGROUND_RESTRICTED, FailureReason2.NETWORK_UNTRUSTED -> null
                FailureReason2.PAIRING_WINDOW_CLOSED -> FailureReason.WINDOW_CLOSED
                FailureReason2.ENDPOINT_LOST -> FailureReason.SERVICE_NOT_FOUND
                FailureReason2.PAIRING_FAILED -> FailureReason.PAIRING_NOT_COMPLETED
                FailureReason2.CONNECTION_FAILED -> FailureReason.CONNECTION_FAILED
                FailureReason2.HELPER_UNHEALTHY -> FailureReason.HELPER_FAILED
            }
    }

}
