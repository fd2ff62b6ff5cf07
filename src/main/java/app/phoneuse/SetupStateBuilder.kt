/*
 * Builds a PhoneUseAgentGateState from one read of the stored snapshot plus live values from the
 * CursorView suppliers and the host engine. Each supplier result is cast to Boolean or HostEngine.
 * The host counts as connected only when the helper is READY and the host reports ACTIVE. The
 * other flags combine the saved pairing, privacy acceptance, prerequisites and connection state.
 */
package app.phoneuse

import app.adb.transport.HostEngine
import app.adb.transport.HostState
import app.phoneuse2.PhoneUseAgentGateState

class SetupStateBuilder(
    val stateStore: PhoneUseRepository.StateStore,
    val hasWifiTransport: CursorView,
    val isDeveloperOptionsEnabled: CursorView,
    val isAdbEnabled: CursorView,
    val isNetworkAvailable: CursorView,
    val currentStateSupplier: CursorView,
    val needsNetworkApproval: CursorView,
    val isBatteryOptimizationIgnored: CursorView,
    val isHelperTokenPresent: () -> Any?,
) {
    /**
     * The cast throws ClassCastException if the supplier returns anything other than a HostEngine.
     */
    fun currentState(): HostEngine = currentStateSupplier() as HostEngine

    fun buildSnapshot(): PhoneUseAgentGateState {
        val snapshot = stateStore.current()

        // May be null, and hostConnected is then false.
        val host = currentStateSupplier.owner.host

        val hasSavedPairing = snapshot.enabled
        val privacyAccepted = snapshot.privacyNoticeAccepted
        val prerequisites = snapshot.prerequisites
        val connectionState = snapshot.connectionStatus
        // Queries the suppliers again on every call.
        val prerequisitesMet = {
            val needNetwork = needsNetworkApproval() as Boolean
            prerequisites.developerOptionsEnabled == true &&
                prerequisites.notificationsEnabled == true &&
                (!needNetwork || prerequisites.wifiConnected == true) &&
                prerequisites.batteryOptimizationIgnored == true &&
                prerequisites.keepAliveStateKnown &&
                prerequisites.keepAliveLastSkipReason.isNullOrEmpty() &&
                isNetworkAvailable() as Boolean
        }
        // && short-circuits, so prerequisitesMet and its suppliers run only when the saved
        // pairing, privacy and wifi transport checks all pass.
        val prerequisitesReady1 =
            hasSavedPairing && privacyAccepted && hasWifiTransport() as Boolean && prerequisitesMet()

        val hostReady = snapshot.helperStatus == SelfTestState.READY
        val hostConnected = if (host != null && hostReady) {
            // The state is read under host.stateLock, and only ACTIVE counts as connected.
            val state: HostState = synchronized(host.stateLock) { host.state() }
            state == HostState.ACTIVE
        } else {
            false
        }

        val devOptionsEnabled = isDeveloperOptionsEnabled() as Boolean
        val generation = snapshot.generation
        val adbEnabled = isAdbEnabled() as Boolean
        val enabled = hasSavedPairing && privacyAccepted && !devOptionsEnabled
        val prerequisitesSkipped = enabled && !prerequisitesMet()

        // True when prerequisites are ready but the host is not ACTIVE while the state is
        // CONNECTING or PAIRING.
        val reconnecting = prerequisitesReady1 &&
            !hostConnected &&
            connectionState in connectingStates

        // For example, with a saved pairing, privacy accepted, developer options reported off and
        // the state WAITING_FOR_WIFI, blocked is true.
        val blocked =
            hasSavedPairing && privacyAccepted && !devOptionsEnabled && connectionState in waitingStates

        // The owner's selfTestAttemptGeneration must equal the snapshot generation, so a self-test
        // attempt from an older generation does not count as spawning.
        val spawning = prerequisitesReady1 &&
            connectionState == ServiceState.CONNECTED &&
            snapshot.helperStatus == SelfTestState.CHECKING &&
            !snapshot.selfTestPassed &&
            isBatteryOptimizationIgnored.owner.selfTestAttemptGeneration == generation

        val accessibilityEnabled = isHelperTokenPresent() as Boolean

        // The arguments are positional and mostly Boolean, so swapping two of them still compiles.
        return PhoneUseAgentGateState(
            generation,
            prerequisitesReady1,
            adbEnabled,
            hostConnected,
            privacyAccepted,
            devOptionsEnabled,
            reconnecting,
            prerequisitesSkipped,
            hasSavedPairing,
            spawning,
            blocked,
            accessibilityEnabled,
        )
    }

    companion object {
        val connectingStates: Set<ServiceState> =
            setOf(ServiceState.CONNECTING, ServiceState.PAIRING)
        val waitingStates: Set<ServiceState> =
            setOf(ServiceState.WAITING_FOR_WIFI, ServiceState.NEEDS_NETWORK_APPROVAL)
    }
}
