package app.phoneuse2

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * One phone-use task session. A session without a [sessionId] is the default session. It starts
 * ACTIVE; the fields are updated lock-free by the session registry.
 */
class Session(val sessionId: String?, val ownerToken: String?) {
    val generation = AtomicLong()
    val state = AtomicReference(SessionState.ACTIVE)
    val reservedGeneration = AtomicReference<Long?>(null)
    val lastDecision = AtomicReference<ProtobufUtils?>(null)
    val cancelReason = AtomicReference<PackageEvent?>(null)
    val lastError = AtomicReference<TimedCallback?>(null)
}
