/*
 * Holds one immutable snapshot of the setup inputs, stamped with monotonic milliseconds: progress,
 * stop and lock flags, nullable platform readings, the network epoch, discovered service evidence,
 * one job per setup stage, and the generations at which authentication, helper confirmation and
 * safe-page acknowledgement were reached.
 */
package app.phoneuse

data class PhoneUseSetupObservations(
    val nowMonotonicMs: Long,
    val setupInProgress: Boolean,
    val userStopped: Boolean,
    val locked: Boolean,
    val appNotificationsUsable: Boolean?,
    val setupChannelUsable: Boolean?,
    val setupChannelGroupUsable: Boolean?,
    val wirelessDebugEnabled: Boolean?,
    val keepAliveRunning: Boolean?,
    val networkApprovalNeeded: Boolean,
    val currentNetworkEpoch: Long,
    val pairingEndpoint: PhoneUseServiceEvidence?,
    val connectService: PhoneUseServiceEvidence?,
    val pairingAttemptId: Long?,
    val pairingJob: PhoneUseSetupJob?,
    val connectJob: PhoneUseSetupJob?,
    val helperJob: PhoneUseSetupJob?,
    val selfTestJob: PhoneUseSetupJob?,
    val authenticatedConnectionGeneration: Long?,
    val helperConfirmedGeneration: Long?,
    val directSessionLive: Boolean,
    val safePageAcknowledgedGeneration: Long?,
    val retryReason: FailureReason?,
    val developerOptionsSelfConfirmed: Boolean,
)
