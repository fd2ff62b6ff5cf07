package app.phoneuse

/**
 * Snapshot of the setup input used to compute what the pairing flow should be doing next.
 */
class PairingState(val source: SetupInput) {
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
    fun SetupJob?.matchesSession(checkAttempt: Boolean): Boolean =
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
        (source.wirelessDebuggingEnabled == true &&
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
    fun currentFailure(): PairingFailure? = source.reportedFailure ?: failureFor(state.pairingError)

    companion object {
        // Maps a pairing error, by ordinal, to its failure; null when there is none.
        @JvmStatic
        fun failureFor(error: PairingError): PairingFailure? =
            when (error.ordinal) {
                // Reordering PairingError entries changes this mapping, and ordinals above 12
                // throw.
                0, 9, 10, 11, 12 -> null
                1 -> PairingFailure.WRONG_CODE
                2 -> PairingFailure.WINDOW_CLOSED
                3 -> PairingFailure.SERVICE_NOT_FOUND
                4 -> PairingFailure.PAIRING_NOT_COMPLETED
                5 -> PairingFailure.CONNECTION_FAILED
                6, 7, 8 -> PairingFailure.HELPER_FAILED
                else -> throw NoWhenBranchMatchedException()
            }
    }
}
