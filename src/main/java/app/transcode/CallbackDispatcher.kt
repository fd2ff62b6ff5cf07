/*
 * Packs several unrelated three-argument actions into one function object: invoke casts target and
 * the arguments to the types that kind selects, then performs that action, so a mismatched
 * combination fails with ClassCastException. Kinds 0 to 5 do the following in order: check a codec
 * size and rate, drop a matching pending pairing, log a phone-return diagnostic, run the files
 * publisher command, hand a Throwable to an ActionFunction, and unlock a Mutex. Any other kind
 * releases a Semaphore.
 */
package app.transcode

import android.content.Context
import android.media.MediaCodecInfo
import app.collections.ActionFunction
import app.diagnostics2.DeviceDiagnostics
import app.phoneuse.PairingSession
import app.phoneuse.PhoneReturnCoordinator
import app.phoneuse.NotificationDecision
import app.phoneuse.PhoneUseRepository
import app.phoneuse.ReturnReason
import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint
import com.bririlor.bririlor.phoneuse.files.PhoneFilesPublisherMain
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

/** A three-argument callback; [kind] selects what is done with [target]. */
class CallbackDispatcher(
    val target: Any?,
    val kind: Int,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * Fixes kind 5, so invoking this instance unlocks the mutex whatever the arguments are.
     */
    constructor(mutex: Mutex, owner: CancellableContinuation<*>) : this(mutex, 5)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (kind) {
            // Matches the (Int, Int, Double) -> Boolean shape of
            // EncoderChoice.sizeAndRateSupported: p1 is the width, p2 the height and p3 the frame
            // rate.
            0 ->
                (target as MediaCodecInfo.VideoCapabilities)
                    .areSizeAndRateSupported(p1 as Int, p2 as Int, p3 as Double)
            1 -> {
                val repository = target as PhoneUseRepository
                val endpoint = p3 as AdbEndpoint
                val pairing = repository.pairingSession
                val pending = pairing.pendingEndpoint
                // A pending pairing for this endpoint is dropped and its timestamps restart.
                if (pending != null && PairingSession.sameEndpoint(pending.endpoint, endpoint)) {
                    pairing.pendingEndpoint = null
                    // A null clock reading restarts both timestamps at 0.
                    val now = pairing.clock() ?: 0L
                    pairing.phaseStartMillis = now
                    pairing.lastActivityMillis = now
                    // refresh runs only when a pending pairing was cleared; otherwise the
                    // repository is left untouched.
                    repository.refresh()
                }
                Unit
            }
            2 -> {
                val coordinator = target as PhoneReturnCoordinator
                val reason = p1 as ReturnReason
                val outcome = p2 as NotificationDecision
                val viaHost = p3 as Boolean
                // The coordinator's current generation is logged as the session id.
                val sessionId = coordinator.currentState().generation
                DeviceDiagnostics.log(
                    "CTL_RETURN",
                    sessionId,
                    "reason" to reason,
                    "outcome" to outcome,
                    "viaHost" to viaHost,
                )
                Unit
            }
            3 -> {
                val context = target as Context?
                val directory = p1 as String
                val partial = p2 as String
                val destination = p3 as String
                // A null context throws here.
                PhoneFilesPublisherMain.command(context!!, directory, partial, destination)
            }
            4 -> {
                (target as ActionFunction).invoke(p1 as Throwable)
                Unit
            }
            5 -> {
                val mutex = target as Mutex
                mutex.unlock(null)
                Unit
            }
            else -> {
                (target as Semaphore).release()
                Unit
            }
        }
    }
}
