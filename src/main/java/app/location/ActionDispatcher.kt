package app.location

import app.phoneuse2.PhoneCommandRouter
import app.phoneuse2.PhoneUseAgentGateState
import app.phoneuse2.PhoneUseAvailability
import app.phoneuse2.Session
import com.bririlor.bririlor.phoneuse.adb.AdbConnection
import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint
import com.bririlor.bririlor.phoneuse.adb.AdbIdentity
import com.bririlor.bririlor.phoneuse.adb.AdbOperation
import kotlin.jvm.internal.Ref

/**
 * The kind fixes which owner, payload and argument types are expected; a mismatch throws
 * ClassCastException.
 */
class ActionDispatcher(val kind: Int, val owner: Any?, val payload: Any?) : Function2<Any?, Any?, Any?> {
        override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
            0 -> {
                val requester = owner as LocationRequester
                val request = payload as LocationRequest
                val outcome = p1 as String
                val errorCode = p2 as Int?
                if (!request.finished) {
                    // Callbacks arriving after the request has finished are dropped. An outcome
                    // string not in STATUSES is reported as source_error.
                    requester.finish(
                        request,
                        if (!LocationStatus.STATUSES.contains(outcome)) "source_error" else outcome,
                        errorCode, null, null, true
                    )
                }
                Unit
            }
            1 -> {
                val holder = owner as Ref.ObjectRef<AdbEndpoint>
                val identity = payload as AdbIdentity
                val target = p1 as AdbEndpoint
                val attempt = p2 as AdbOperation
                // The endpoint is stored in the shared ref before connecting, so the caller sees
                // it even if connect throws.
                holder.element = target
                AdbConnection.connect(target, identity, attempt)
            }
            else -> {
                val router = owner as PhoneCommandRouter
                val session = payload as Session
                val gate = p1 as PhoneUseAgentGateState
                val availability = p2 as PhoneUseAvailability;
                // True only when the feature is not yet ready, every gate allows it, and the
                // session is still the current task of the phone IPC's task registry.
                !availability.ready && gate.featureEnabled && gate.privacyAccepted && !gate.userStopped && !gate.turnStopped &&
                    gate.unlocked && !gate.selfTestRequired && app.phoneuse2.PhoneIpcHost.runtime?.sessionState?.isTaskCurrent(session) == true
            }
        }
    }
