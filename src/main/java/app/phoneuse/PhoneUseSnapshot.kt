/*
 * Read-only value describing the phone-use feature: support, consent, the generation and revision
 * counters, prerequisite and status values, network flags and optional setup data. The constructor
 * rejects a negative generation or revision. copyWith builds a changed copy that passes the same
 * check and never changes supported. equals, hashCode and toString are written out by hand over
 * the same field list, so changing a field means updating all four places.
 */
package app.phoneuse

class PhoneUseSnapshot(
    val supported: Boolean,
    val enabled: Boolean,
    val privacyNoticeAccepted: Boolean,
    @JvmField val generation: Long,
    val revision: Long,
    val prerequisites: PhoneUsePrerequisitesSnapshot,
    val identityStatus: PairingState2,
    val connectionStatus: ServiceState,
    val helperStatus: SelfTestState,
    val failureCode: FailureReason2,
    val selfTestPassed: Boolean,
    val disableWirelessDebugOnStop: Boolean,
    val fileAccessEnabled: Boolean,
    val trustedNetwork: Boolean,
    val networkIdentityKnown: Boolean,
    val currentNetworkApprovedForSession: Boolean,
    val setupObservations: PhoneUseSetupObservations?,
    @JvmField val setup: PhoneUseSetupProjection?,
) {
    /**
     * Both counters must be 0 or more. A negative value throws IllegalArgumentException at
     * construction, and copyWith goes through this same check.
     */
    init {
        if (generation < 0L) throw IllegalArgumentException("generation must be non-negative")
        if (revision < 0L) throw IllegalArgumentException("revision must be non-negative")
    }

    /**
     * Every parameter defaults to the current value, so callers name only what changes. For
     * example, copyWith(enabled = false) on an enabled snapshot gives a snapshot that differs only
     * in enabled.
     */
    fun copyWith(
        enabled: Boolean = this.enabled,
        privacyNoticeAccepted: Boolean = this.privacyNoticeAccepted,
        generation: Long = this.generation,
        revision: Long = this.revision,
        prerequisites: PhoneUsePrerequisitesSnapshot = this.prerequisites,
        identityStatus: PairingState2 = this.identityStatus,
        connectionStatus: ServiceState = this.connectionStatus,
        helperStatus: SelfTestState = this.helperStatus,
        failureCode: FailureReason2 = this.failureCode,
        selfTestPassed: Boolean = this.selfTestPassed,
        disableWirelessDebugOnStop: Boolean = this.disableWirelessDebugOnStop,
        fileAccessEnabled: Boolean = this.fileAccessEnabled,
        trustedNetwork: Boolean = this.trustedNetwork,
        networkIdentityKnown: Boolean = this.networkIdentityKnown,
        currentNetworkApprovedForSession: Boolean = this.currentNetworkApprovedForSession,
        setupObservations: PhoneUseSetupObservations? = this.setupObservations,
        setup: PhoneUseSetupProjection? = this.setup,
    ): PhoneUseSnapshot =
        PhoneUseSnapshot(
            supported = supported,
            enabled = enabled,
            privacyNoticeAccepted = privacyNoticeAccepted,
            generation = generation,
            revision = revision,
            prerequisites = prerequisites,
            identityStatus = identityStatus,
            connectionStatus = connectionStatus,
            helperStatus = helperStatus,
            failureCode = failureCode,
            selfTestPassed = selfTestPassed,
            disableWirelessDebugOnStop = disableWirelessDebugOnStop,
            fileAccessEnabled = fileAccessEnabled,
            trustedNetwork = trustedNetwork,
            networkIdentityKnown = networkIdentityKnown,
            currentNetworkApprovedForSession = currentNetworkApprovedForSession,
            setupObservations = setupObservations,
            setup = setup,
        )

    /**
     * Flags, counters, prerequisites and the nullable setup parts are compared with equals. The
     * four status values are compared by reference, which agrees with equals only for values such
     * as enum constants. setup is checked last, after every other field matched.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PhoneUseSnapshot) return false
        if (
            supported != other.supported ||
            enabled != other.enabled ||
            privacyNoticeAccepted != other.privacyNoticeAccepted ||
            generation != other.generation ||
            revision != other.revision ||
            prerequisites != other.prerequisites ||
            identityStatus !== other.identityStatus ||
            connectionStatus !== other.connectionStatus ||
            helperStatus !== other.helperStatus ||
            failureCode !== other.failureCode ||
            selfTestPassed != other.selfTestPassed ||
            disableWirelessDebugOnStop != other.disableWirelessDebugOnStop ||
            fileAccessEnabled != other.fileAccessEnabled ||
            trustedNetwork != other.trustedNetwork ||
            networkIdentityKnown != other.networkIdentityKnown ||
            currentNetworkApprovedForSession != other.currentNetworkApprovedForSession ||
            setupObservations != other.setupObservations
        ) {
            return false
        }
        return setup == other.setup
    }

    /**
     * Folds in the same fields as equals, in declaration order, with result = 31 * result + hash,
     * and a null field adds 0. For example, supported false (hash 1237) and enabled true (hash
     * 1231) give 31 * 1237 + 1231 = 39578 after two steps.
     */
    override fun hashCode(): Int {
        var result = supported.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + privacyNoticeAccepted.hashCode()
        result = 31 * result + generation.hashCode()
        result = 31 * result + revision.hashCode()
        result = 31 * result + prerequisites.hashCode()
        result = 31 * result + identityStatus.hashCode()
        result = 31 * result + connectionStatus.hashCode()
        result = 31 * result + helperStatus.hashCode()
        result = 31 * result + failureCode.hashCode()
        result = 31 * result + selfTestPassed.hashCode()
        result = 31 * result + disableWirelessDebugOnStop.hashCode()
        result = 31 * result + fileAccessEnabled.hashCode()
        result = 31 * result + trustedNetwork.hashCode()
        result = 31 * result + networkIdentityKnown.hashCode()
        result = 31 * result + currentNetworkApprovedForSession.hashCode()
        // networkLabel is always null and contributes 0
        result = 31 * result
        result = 31 * result + (setupObservations?.hashCode() ?: 0)
        result = 31 * result + (setup?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints the fields in declaration order, with networkLabel shown as null between
     * currentNetworkApprovedForSession and setupObservations.
     */
    override fun toString(): String =
        "PhoneUseSnapshot(supported=" + supported +
        ", enabled=" + enabled +
        ", privacyNoticeAccepted=" + privacyNoticeAccepted +
        ", generation=" + generation +
        ", revision=" + revision +
        ", prerequisites=" + prerequisites +
        ", identityStatus=" + identityStatus +
        ", connectionStatus=" + connectionStatus +
        ", helperStatus=" + helperStatus +
        ", failureCode=" + failureCode +
        ", selfTestPassed=" + selfTestPassed +
        ", disableWirelessDebugOnStop=" + disableWirelessDebugOnStop +
        ", fileAccessEnabled=" + fileAccessEnabled +
        ", trustedNetwork=" + trustedNetwork +
        ", networkIdentityKnown=" + networkIdentityKnown +
        ", currentNetworkApprovedForSession=" + currentNetworkApprovedForSession +
        ", networkLabel=" + null +
        ", setupObservations=" + setupObservations +
        ", setup=" + setup +
        ")"
}
