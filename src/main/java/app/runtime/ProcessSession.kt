/*
 * Shares one spawned process's state across threads. @Volatile fields hold single values,
 * CountDownLatches let threads wait for reaping and for the end of stdout reading, and atomics
 * mark one-time transitions. Maps track pending turn writes, parked turn events and interrupt
 * requests. These maps are unsynchronized JVM maps with no locking of their own.
 */
package app.runtime

import app.task.TaskTurnKey
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Per-spawn lifecycle state. `reaped`, `reapedExitCode` and `reapedAtMs`
 * record the child's completion.
 */
data class ProcessSession(
    val generation: Long,
    val process: Process,
    val pid: Long?,
    @Volatile var stopping: Boolean = false,
    val reaped: CountDownLatch = CountDownLatch(1),
    @Volatile var reapedExitCode: Int? = null,
    @Volatile var reapedAtMs: Long? = null,
    val stdoutProtocolGap: AtomicBoolean = AtomicBoolean(false),
    @Volatile var stdoutThread: Thread? = null,
    @Volatile var stderrThread: Thread? = null,
    val terminalState: AtomicInteger = AtomicInteger(0),
    @Volatile var descendantPids: Set<Long> = emptySet(),
    val pendingTurnWrites: MutableMap<String, PendingTurnStart> = HashMap(),
    val parkedTurnEvents: MutableMap<Pair<String, String>, TurnState> = mutableMapOf(),
    @Volatile var pendingTurnWriteCount: Int = 0,
    @Volatile var taskTurnKey: TaskTurnKey? = null,
    val stdoutReadDone: CountDownLatch = CountDownLatch(1),
    val nativeInterruptRequests: MutableMap<String, String> = HashMap(),
    @Volatile var nativeInterruptPendingCount: Int = 0,
    @Volatile var lastNativeInterruptAckId: String? = null,
    @Volatile var nativeInterruptAckCount: Int = 0,
) {
    /**
     * It is declared in the body, so equals, hashCode and copy leave it out, and a copied session
     * gets a new monitor instead of sharing this one.
     */
    val lock = Any()

    /**
     * It is also declared in the body, so copy() starts a fresh flag at false and equality ignores
     * whether the session was closed.
     */
    val sessionClosed = AtomicBoolean(false)

    /**
     * Lists every constructor property but leaves out lock and sessionClosed; latches, atomics and
     * threads print through their own toString, and maps print in full.
     */
    override fun toString(): String =
        "Session(generation=$generation, process=$process, pid=$pid, stopping=$stopping, reaped=$reaped" +
            ", reapedExitCode=$reapedExitCode, reapedAtMs=$reapedAtMs, stdoutProtocolGap=$stdoutProtocolGap" +
            ", stdoutThread=$stdoutThread, stderrThread=$stderrThread, terminalState=$terminalState" +
            ", descendantPids=$descendantPids, pendingTurnWrites=$pendingTurnWrites" +
            ", parkedTurnEvents=$parkedTurnEvents, pendingTurnWriteCount=$pendingTurnWriteCount" +
            ", taskTurnKey=$taskTurnKey, stdoutReadDone=$stdoutReadDone" +
            ", nativeInterruptRequests=$nativeInterruptRequests" +
            ", nativeInterruptPendingCount=$nativeInterruptPendingCount" +
            ", lastNativeInterruptAckId=$lastNativeInterruptAckId" +
            ", nativeInterruptAckCount=$nativeInterruptAckCount)"
}
