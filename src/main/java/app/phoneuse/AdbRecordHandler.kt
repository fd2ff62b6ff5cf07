/*
 * Handles tracked ADB endpoint records for one session id, generation and attempt. Mode 0 treats
 * the record as a new endpoint, and any other mode treats it as a withdrawn one. Both branches
 * first check, under the session monitor, that adbHandle still accepts the session id and
 * generation, and only then change session state. Both then call finishPairing outside the lock
 * with the Closeable currently held in codeHolder.
 */
package app.phoneuse

import com.bririlor.bririlor.phoneuse.adb.AdbTrackedRecord
import java.io.Closeable
import java.util.concurrent.atomic.AtomicReference

/**
 * Used as a function that takes each record. mode is fixed when the handler is built, so one
 * instance only ever runs one branch.
 */
internal class AdbRecordHandler(
    val service: PhoneUseRepository,
    val sessionId: Long,
    val generation: Long,
    val attempt: PhaseAction,

    val codeHolder: AtomicReference<Closeable?>,
    val mode: Int,
) : (AdbTrackedRecord) -> Unit {

    override fun invoke(record: AdbTrackedRecord) {
        when (mode) {
            0 -> {
                // A pairing endpoint was reported: remember it and start pairing.
                val sid = sessionId
                val gen = generation
                val att = attempt
                val ref = codeHolder
                val session = service.phoneSession
                val endpoint = record.endpoint
                // The endpoint, the pairing store and state events change together under
                // sessionMonitor, so other holders of that monitor never see them half updated.
                synchronized(session.sessionMonitor) {
                    // Skip callbacks that no longer match the session and generation.
                    if (!(session.adbHandle.invoke(sid, gen) as Boolean)) return@synchronized
                    session.pairingStore.invoke(endpoint)
                    session.adbEndpoint = endpoint
                    // If setupStepA returns false, the endpoint just stored is reset to null so
                    // the session does not keep an endpoint it could not use. UNKNOWN is then
                    // reported in place of the PAIRING state.
                    if (!(session.setupStepA.invoke(gen, sid, att) as Boolean)) {
                        session.adbEndpoint = null
                        session.commandHandle.invoke(sid, FailureReason2.UNKNOWN)
                    } else {
                        session.eventBus.invoke(sid, ServiceState.PAIRING)
                    }
                }
                // Runs even when the match check returned early, because return@synchronized
                // leaves only the lock block. codeHolder may hold null here.
                service.finishPairing(sid, gen, att, ref.get())
            }
            else -> {
                // The tracked pairing endpoint went away: close the pairing window and pass the endpoint on.
                val sid = sessionId
                val gen = generation
                val att = attempt
                val ref = codeHolder
                val session = service.phoneSession
                val endpoint = record.endpoint
                synchronized(session.sessionMonitor) {
                    if (!(session.adbHandle.invoke(sid, gen) as Boolean)) return@synchronized
                    // A withdrawal is ignored when no endpoint is stored.
                    val current = session.adbEndpoint ?: return@synchronized
                    if (current.port != endpoint.port || current.address != endpoint.address) return@synchronized
                    session.adbEndpoint = null
                    session.setupStepB.invoke()
                    session.commandHandle.invoke(sid, FailureReason2.PAIRING_WINDOW_CLOSED)
                    // A second, UNKNOWN failure follows the window-closed report only when
                    // setupStepC returns false.
                    if (!(session.setupStepC.invoke() as Boolean))
                        session.commandHandle.invoke(sid, FailureReason2.UNKNOWN)
                    session.pollingConfig.invoke(sid, gen, endpoint)
                }
                service.finishPairing(sid, gen, att, ref.get())
            }
        }
    }
}
