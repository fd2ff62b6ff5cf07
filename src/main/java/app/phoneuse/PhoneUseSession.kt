package app.phoneuse

import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint

/**
 * The pairing discovery's view of the repository: each callback takes the session (generation)
 * first, so a callback left over from an earlier session changes nothing.
 */
internal class PhoneUseSession(
    @JvmField val sessionMonitor: Any,
    /** Whether (generation, attempt) is still the current pairing attempt. */
    @JvmField val adbHandle: (Long, Long) -> Boolean,
    /** Records a pairing endpoint that discovery reported. */
    @JvmField val pairingStore: (AdbEndpoint) -> Unit,
    /** Whether pairing may start on the recorded endpoint for (generation, session, attempt). */
    @JvmField val setupStepA: (Long, Long, PhaseAction) -> Boolean,
    /** Fails the session with a reason. */
    @JvmField val commandHandle: (Long, FailureReason2) -> Unit,
    /** Publishes the session's connection state. */
    @JvmField val eventBus: (Long, ServiceState) -> Unit,
    /** Forgets the recorded pairing endpoint. */
    @JvmField val setupStepB: () -> Unit,
    /** Whether discovery can go on (Wireless debugging still on). */
    @JvmField val setupStepC: () -> Boolean,
    /** Starts the next discovery round for (generation, attempt) after an endpoint went away. */
    @JvmField val pollingConfig: (Long, Long, AdbEndpoint) -> Unit,
    /** When the recorded pairing endpoint was last seen; 0 when none is recorded. */
    @JvmField val stateSink: () -> Long,
    /** The monotonic clock the endpoint stamps come from. */
    @JvmField val monitorHandle: () -> Long,
    /** Ends the attempt after repeated discovery errors. */
    @JvmField val timeoutHandle: (Long, Long) -> Unit,
) {
    @JvmField var adbEndpoint: AdbEndpoint? = null

    /**
     * Consecutive discovery errors of the attempt; starts at 0 for each session instance.
     */
    @JvmField var retryCount: Int = 0
}
