package host

import app.phoneuse.PhoneUseSnapshot
import app.phoneuse.SelfTestState
import launch.BlockReason
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** The live helper host connection, if any, and the check that gates a return start on it. */
object HostRegistry {
    @Volatile
    var current: HostConnection? = null

    /**
     * No host blocks the start, as does a [snapshot] whose helper is not ready, and a host whose
     * epoch is not [epoch].
     */
    fun blockReason(snapshot: PhoneUseSnapshot, epoch: Long): BlockReason? {
        val connection = current ?: return BlockReason.NO_HOST
        if (snapshot.helperStatus != SelfTestState.READY) return BlockReason.NO_HOST
        return if (connection.state.epoch != epoch) BlockReason.STALE_EPOCH else null
    }
}

class HostConnection(val state: HostState)

class HostState(@Volatile var epoch: Long) {
    val pendingAction = AtomicReference<Any?>(null)
    val actionActive = AtomicBoolean(false)
    val actionTarget = AtomicReference<Any?>(null)
    val actionResult = AtomicReference<Any?>(null)

    @Volatile
    var session: HostSession? = null

    @Volatile
    var cancelled = false

    fun currentSession(): HostSession? = session

    fun isCancelled(): Boolean = cancelled
}

class HostSession(private val id: String) {
    fun id(): String = id
}
