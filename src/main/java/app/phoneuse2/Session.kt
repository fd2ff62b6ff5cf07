package app.phoneuse2

import app.notice.PhoneOverlayOwner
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

    // The names the IPC admission (CallbackDispatcher's IPC-command branch) reads them by.
    /** The conversation that owns the task. */
    val caller: String? get() = ownerToken
    /** The generation the task was started in. */
    val epoch: AtomicLong get() = generation
    /** The generation the task's reservation was committed for. */
    val reply: AtomicReference<Long?> get() = reservedGeneration
    /** The task's last progress report. */
    val lastStep: AtomicReference<ProtobufUtils?> get() = lastDecision
    /** The overlay owner of the task, its conversation; the finish that claims it retires the overlay for it once. */
    val overlayToken = AtomicReference(ownerToken?.let { PhoneOverlayOwner(it, null) })
}
