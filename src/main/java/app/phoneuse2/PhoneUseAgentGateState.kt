package app.phoneuse2

/**
 * The gate the phone commands are checked against, published with the generation of the
 * phone-use session it was read from.
 */
data class PhoneUseAgentGateState(
    val generation: Long,
    val enabled: Boolean,
    val unlocked: Boolean,
    val sessionActive: Boolean,
    val privacyAccepted: Boolean,
    val userStopped: Boolean,
    val recovering: Boolean,
    val setupIncomplete: Boolean,
    val featureEnabled: Boolean,
    val selfTestRequired: Boolean,
    val waitingForNetwork: Boolean,
    val turnStopped: Boolean,
) {
    companion object {
        /** The gate before any state was published. */
        val EMPTY = PhoneUseAgentGateState(
            0L, false, false, false, false, false, false, false, false, false, false, false,
        )
    }
}
