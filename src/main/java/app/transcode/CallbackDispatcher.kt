package app.transcode

import G6.a_2
import android.content.Context
import android.media.MediaCodecInfo
import app.diagnostics.EventLog
import app.phoneuse.PairingSession
import app.phoneuse.PhoneReturnCoordinator
import app.phoneuse.PhoneUseOutcome
import app.phoneuse.PhoneUseRepository
import app.phoneuse.ReturnReason
import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint
import com.bririlor.bririlor.phoneuse.files.PhoneFilesPublisherMain
import g7.b_2
import g7.c_2
import g7.g_2

/** A three-argument callback; [kind] selects what is done with [target]. */
class CallbackDispatcher(
    val target: Any?,
    val kind: Int,
) : (Any?, Any?, Any?) -> Any? {
    constructor(mutex: c_2, owner: b_2) : this(mutex, 5)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (kind) {
            0 ->
                (target as MediaCodecInfo.VideoCapabilities)
                    .areSizeAndRateSupported(p1 as Int, p2 as Int, p3 as Double)
            1 -> {
                val repository = target as PhoneUseRepository
                val endpoint = p3 as AdbEndpoint
                val pairing = repository.pairing
                val pending = pairing.pending
                // A pending pairing for this endpoint is dropped and its timestamps restart.
                if (pending != null && PairingSession.matches(pending.endpoint, endpoint)) {
                    pairing.pending = null
                    val now = pairing.clock() ?: 0L
                    pairing.phaseStartMillis = now
                    pairing.lastActivityMillis = now
                    repository.refreshState()
                }
                Unit
            }
            2 -> {
                val coordinator = target as PhoneReturnCoordinator
                val reason = p1 as ReturnReason
                val outcome = p2 as PhoneUseOutcome
                val viaHost = p3 as Boolean
                val sessionId = coordinator.snapshot().sessionId
                EventLog.record(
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
                PhoneFilesPublisherMain.command(context!!, directory, partial, destination)
            }
            4 -> {
                (target as a_2).invoke(p1 as Throwable)
                Unit
            }
            5 -> {
                val mutex = target as c_2
                c_2.g.set(mutex, null)
                mutex.e(null)
                Unit
            }
            else -> {
                (target as g_2).b()
                Unit
            }
        }
    }
}
