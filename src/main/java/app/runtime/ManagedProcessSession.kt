package app.runtime

import app.offline.TerminalTracker
import app.task.TaskTurnKey
import app.util.RingBuffer
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * One managed child process and its observers.
 */
internal data class ManagedProcessSession(
    @JvmField
    val generation: Long,
    @JvmField
    val process: Process,
    val stdin: OutputStream,
    val isStreaming: Boolean,
    @JvmField
    val supervisorPid: Long,
    val processGroupId: Int,
    val authMode: String,
    @JvmField
    @Volatile var claudePid: Long? = null,
    @JvmField
    @Volatile var stopping: Boolean = false,
    val exitLifecycleSent: AtomicBoolean = AtomicBoolean(false),
    @JvmField
    val stderrRing: RingBuffer = RingBuffer(9),
    @JvmField
    val readersDone: CountDownLatch = CountDownLatch(2),
    @Volatile var stdoutThread: Thread? = null,
    @Volatile var stderrThread: Thread? = null,
    @JvmField
    val streamDiagnosticsOpen: AtomicBoolean = AtomicBoolean(true),
    @JvmField
    val streamDiagnosticsLock: Any = Any(),
    private val diagnosticsFixture: Boolean = false,
    private val debugStdoutDelayMs: Long = 0,
    @JvmField
    @Volatile var taskTurnKey: TaskTurnKey? = null,
    private val terminalTracker: TerminalTracker = TerminalTracker(),
    val terminalDone: CountDownLatch = CountDownLatch(1),
    private val terminalState: AtomicInteger = AtomicInteger(0),
    // Guards writes to `stdin`.
    val stdinWriteLock: Any = Any(),
) {
    /** Reads the turn's end from the CLI's stdout lines (ProcessStreamTask). */
    @JvmField
    val outcomeParser: TerminalTracker = terminalTracker
}
