/*
 * Holds the phone-use decision rules: how network readings compare, whether the current network
 * matches an approved trusted one, which Wi-Fi network and BSSID to report, whether access may
 * proceed, and how a snapshot becomes an ordered map. PhoneUseMonitor keeps the last applied
 * connection record and notifies one listener when a record with a new task id arrives.
 * checkAccess runs the readiness gate first. Only when a trusted network is required does it go on
 * to isSameNetwork and then matchesTrustedNetwork. The top-level functions depend only on their
 * arguments, apart from the readiness helpers they call.
 */
package app.phoneuse

import android.net.Network
import app.diagnostics.DiagnosticsRecorder
import app.phoneuse2.CommandDispatchInfo
import app.phoneuse2.PhoneInterruptionRecord
import app.phoneuse2.PhoneIpcHost
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide holder. currentState and lastStateKey are written only while holding lock; monitor
 * and stateListener are volatile and read without it.
 */
internal object PhoneUseMonitor {
    @Volatile var monitor: PhoneUseRepository? = null
    @Volatile var stateListener: PhoneUseAction? = null
    var currentState: PhoneInterruptionRecord? = null
    var lastStateKey: String? = null
    val lock = Object()

    /**
     * Queries the IPC runtime only when a monitor is set. With no monitor or no runtime, the
     * record is null and applyConnectionState returns at once, clearing nothing.
     */
    fun refreshConnection(requireTrustedNetwork: Boolean) {
        var current: PhoneInterruptionRecord? = null
        if (monitor != null) {
            current = PhoneIpcHost.runtime?.findSession(CommandDispatchInfo.CONNECTION, null, requireTrustedNetwork)
        }
        applyConnectionState(current)
    }

    /**
     * Dedupes by taskId under lock, then calls the listener outside the lock, so the callback
     * never runs while lock is held. Because lastStateKey starts null, a first record whose taskId
     * is null counts as already applied. Errors from the runtime flag or the listener are recorded
     * and swallowed, so the caller never sees them.
     */
    fun applyConnectionState(record: PhoneInterruptionRecord?) {
        record ?: return
        val listener: PhoneUseAction?
        synchronized(lock) {
            // Nothing to do when the same record was already applied.
            if (record.taskId == lastStateKey) return
            // Key and record are replaced before the listener runs, so it already sees the new
            // currentState.
            lastStateKey = record.taskId
            currentState = record
            try {
                if (monitor != null) {
                    // Mark the IPC server's state as changed.
                    PhoneIpcHost.runtime?.let { it.stateChanged.set(true) }
                }
            } catch (t: Throwable) {
                DiagnosticsRecorder.recordCaught("phone_use#interruption", t)
            }
            // Captured inside the lock, so the listener used is the one set when this record was
            // applied.
            listener = stateListener
        }
        if (listener != null) {
            try {
                listener.invoke()
            } catch (t: Throwable) {
                DiagnosticsRecorder.recordCaught("phone_use#interruption", t)
            }
        }
    }

}

/**
 * A BSSID change counts only when both readings have isConnected set. For example, with the same
 * networkKey, before.isConnected false and after.isConnected true with a new bssid, the result is
 * false. A change in connected or networkKey gives true on its own.
 */
internal fun isStateChanged(before: PhoneUseNetworkReading, after: PhoneUseNetworkReading): Boolean {
    return after.connected != before.connected ||
        after.networkKey != before.networkKey ||
        (after.isConnected && before.isConnected && after.bssid != before.bssid)
}

/**
 * Treats the network as gone when after is disconnected, lacks isConnected, or has another
 * networkKey. A BSSID change alone on the same key is not a removal.
 */
internal fun isNetworkRemoved(before: PhoneUseNetworkReading, after: PhoneUseNetworkReading): Boolean {
    return !after.connected || !after.isConnected || after.networkKey != before.networkKey
}

/**
 * This check is not symmetric. Only other.isConnected gates the BSSID comparison, so
 * a.isSameNetwork(b) and b.isSameNetwork(a) can differ.
 */
internal fun PhoneUseNetworkReading.isSameNetwork(other: PhoneUseNetworkReading): Boolean {
    return connected == other.connected &&
        networkKey == other.networkKey &&
        (!other.isConnected || bssid == other.bssid)
}

/**
 * Returns true by either of two routes. First: when the BSSID source reports isConnected and the
 * trusted reading matches the current one, a non-null trustedBssid equal to that source's bssid is
 * enough, whatever the generation. Otherwise the approval's generation must equal generation and
 * its networkKey must be non-null and equal the current one. When the current reading has
 * isConnected, its epoch must also equal revision, and its bssid, if set, must match.
 */
internal fun matchesTrustedNetwork(
    trustedIdentity: PhoneUseNetworkApproval,
    generation: Long,
    revision: Long,
    currentNetwork: PhoneUseNetworkReading,
    trustedNetwork: PhoneUseNetworkReading
): Boolean {
    val expectedRevision = trustedIdentity.epoch
    val expectedBssid = trustedIdentity.bssid
    // A disconnected reading never matches, on either route.
    if (!currentNetwork.connected) return false

    // Use the current BSSID when known, otherwise fall back to the trusted network's one.
    val bssidSource = if (currentNetwork.isConnected) currentNetwork else trustedNetwork
    if (bssidSource.isConnected && trustedNetwork.isSameNetwork(currentNetwork)) {
        val trustedBssid = trustedIdentity.trustedBssid
        if (trustedBssid != null && trustedBssid == bssidSource.bssid) {
            return true
        }
    }

    // For example, approval generation 4 against generation 5 ends here with false, whatever the
    // network key.
    if (trustedIdentity.generation != generation) return false

    val networkKey = trustedIdentity.networkKey
    return networkKey != null &&
        networkKey == currentNetwork.networkKey &&
        (!currentNetwork.isConnected || (expectedRevision == revision &&
            (expectedBssid == null || expectedBssid == currentNetwork.bssid)))
}

/**
 * Returns the chosen network plus a normalized BSSID; the result is (null, null) only when no
 * candidate is Wi-Fi.
 */
internal fun selectNetwork(
    candidates: List<PhoneUseNetworkFacts>,

    activeNetwork: Network?,
    preferredUnderlyingNetwork: Any?,
    connectionBssid: String?
): PhoneUseWifiSelection {
    val nonVpnWifi = candidates.filter { it.wifi && !it.vpn }
    val vpnWifi = candidates.filter { it.wifi && it.vpn }

    // VPN-backed Wi-Fi is considered only when no non-VPN Wi-Fi candidate exists.
    val wifi = nonVpnWifi.ifEmpty { vpnWifi }

    // Priority order: the preferred underlying network, searched over all Wi-Fi candidates
    // including VPN ones; then the active network; then the first validated one; then the last of
    // the filtered list.
    val selectedNetwork = candidates.firstOrNull { it.wifi && it.network == preferredUnderlyingNetwork }
        ?: wifi.firstOrNull { it.network == activeNetwork }
        ?: wifi.firstOrNull { it.validated }
        ?: wifi.lastOrNull()
        ?: return PhoneUseWifiSelection(null, null)

    // Accept only well-formed unicast MAC addresses that are not placeholder values.
    val bssid = connectionBssid?.trim()?.lowercase(Locale.ROOT)?.takeIf { normalized ->
        ConnectionMonitor.MAC_ADDRESS_PATTERN.matches(normalized) &&
            when (normalized) {
                "00:00:00:00:00:00", "ff:ff:ff:ff:ff:ff", "02:00:00:00:00:00" -> false
                else -> normalized.substring(0, 2).toIntOrNull(16)?.let { (it and 1) == 0 } == true
            }
    }
    // The BSSID does not depend on which network was picked. For example, " AA:BB:CC:00:11:22 "
    // becomes "aa:bb:cc:00:11:22" and is kept if MAC_ADDRESS_PATTERN accepts it, since 0xaa is
    // even. "01:bb:cc:00:11:22" is dropped because the low bit of its first octet is 1, which
    // marks a multicast address.
    return PhoneUseWifiSelection(selectedNetwork.network, bssid)
}

/**
 * Returns null when access may proceed; otherwise returns the failure reason together with the
 * connection state.
 */
internal fun checkAccess(
    gateSnapshot: PhoneUsePrerequisitesSnapshot,
    currentNetwork: PhoneUseNetworkReading,
    trustedNetwork: PhoneUseNetworkReading,
    trustedIdentity: PhoneUseNetworkApproval,
    generation: Long,
    revision: Long,
    requireTrustedNetwork: Boolean
): EndOutcome? {
    val connected = currentNetwork.connected
    // The readiness gate comes first, so its status wins over every network check.
    if (!ForegroundHelperProvider.isReady(gateSnapshot, requireTrustedNetwork)) {
        return EndOutcome(ForegroundHelperProvider.resolveStatus(gateSnapshot, requireTrustedNetwork), connected)
    }
    // Compares explicitly against false and true, so a null value in either field does not trigger
    // this outcome.
    if (requireTrustedNetwork && gateSnapshot.developerOptionsRedacted
        && gateSnapshot.wirelessDebugEnabled == false && gateSnapshot.wifiConnected == true) {
        return EndOutcome(FailureReason2.DEBUGGING_DISABLED, connected)
    }
    if (requireTrustedNetwork) {
        // Being disconnected is not reported as untrusted; it ends with NONE and connected false.
        if (!connected) return EndOutcome(FailureReason2.NONE, false)
        // Called on trustedNetwork, so only the current reading's isConnected decides whether
        // BSSIDs are compared.
        if (!trustedNetwork.isSameNetwork(currentNetwork)) {
            return EndOutcome(
                FailureReason2.NETWORK_UNTRUSTED, true
            )
        }
        // Passing isSameNetwork is not enough on its own; the approval's generation, revision and
        // BSSID are checked too.
        if (!matchesTrustedNetwork(trustedIdentity, generation, revision, currentNetwork, trustedNetwork)) {
            return EndOutcome(
                FailureReason2.NETWORK_UNTRUSTED, true
            )
        }
    }
    // With requireTrustedNetwork false, the readiness gate is the only check that can stop access.
    return null
}

/**
 * Only a trimmed "1" or "0" counts. "true", "yes" and null all give null, so callers can tell an
 * unset or unexpected value apart from false.
 */
internal fun parseFlag(value: String?): Boolean? = when (value?.trim()) {
    "1" -> true
    "0" -> false
    else -> null
}

/**
 * Insertion-ordered maps keep the keys in the order written here for whoever serializes the
 * result.
 */
internal fun snapshotToMap(snapshot: PhoneUseSnapshot): LinkedHashMap<String, Any?> {
    val prerequisites = snapshot.prerequisites
    val prerequisitesMap = linkedMapOf<String, Any?>(
        "developerOptionsEnabled" to prerequisites.developerOptionsEnabled,
        "notificationsEnabled" to prerequisites.notificationsEnabled,
        "wifiConnected" to prerequisites.wifiConnected,
        "batteryOptimizationIgnored" to prerequisites.batteryOptimizationIgnored,
        "keepAliveStateKnown" to prerequisites.keepAliveStateKnown,
        "keepAliveLastSkipReason" to prerequisites.keepAliveLastSkipReason,
        "brand" to prerequisites.brand,
        "securityPatch" to prerequisites.securityPatch,
        "sdkInt" to prerequisites.sdkInt,
        "standbyRestricted" to prerequisites.standbyRestricted,
        "localReturnUnconfirmed" to prerequisites.localReturnUnconfirmed,
    )
    // The key is present only when true; its absence means not redacted.
    if (prerequisites.developerOptionsRedacted) {
        prerequisitesMap["developerOptionsRedacted"] = true
    }

    // networkLabel is always null, and status enums are written by their value.
    val map = linkedMapOf<String, Any?>(
        "schemaVersion" to 1,
        "supported" to snapshot.supported,
        "enabled" to snapshot.enabled,
        "privacyNoticeAccepted" to snapshot.privacyNoticeAccepted,
        "generation" to snapshot.generation,
        "revision" to snapshot.revision,
        "prerequisites" to prerequisitesMap,
        "identityStatus" to snapshot.identityStatus.value,
        "connectionStatus" to snapshot.connectionStatus.value,
        "helperStatus" to snapshot.helperStatus.value,
        "failureCode" to snapshot.failureCode.value,
        "selfTestPassed" to snapshot.selfTestPassed,
        "disableWirelessDebugOnStop" to snapshot.disableWirelessDebugOnStop,
        "fileAccessEnabled" to snapshot.fileAccessEnabled,
        "trustedNetwork" to snapshot.trustedNetwork,
        "networkIdentityKnown" to snapshot.networkIdentityKnown,
        "currentNetworkApprovedForSession" to snapshot.currentNetworkApprovedForSession,
        "networkLabel" to null,
    )

    // The setup block is added only when snapshot.setup is non-null. stepCount is the constant 8
    // whatever stepIndex is. reason is the enum name lowercased with Locale.ROOT, so it does not
    // depend on the device locale.
    val setup = snapshot.setup
    if (setup != null) {
        map["setup"] = linkedMapOf<String, Any?>(
            "phase" to setup.phase.keyName(),
            "resumePhase" to setup.resumePhase?.keyName(),
            "stepIndex" to setup.stepIndex,
            "stepCount" to 8,
            "completedSteps" to setup.completedSteps,
            "remainingSteps" to setup.remainingSteps,
            "primaryAction" to setup.primaryAction.actionId(),
            "actionToken" to setup.actionToken,
            "reason" to setup.reason?.name?.lowercase(Locale.ROOT),
            "busy" to setup.busy,
            "helpAvailable" to setup.helpAvailable,
        )
    }
    return map
}
