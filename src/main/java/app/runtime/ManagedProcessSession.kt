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
    val generation: Long,
    val process: Process,
    val stdin: OutputStream,
    val isStreaming: Boolean,
    val supervisorPid: Long,
    val processGroupId: Int,
    val authMode: String,
    @Volatile var claudePid: Long? = null,
    @Volatile var stopping: Boolean = false,
    val exitLifecycleSent: AtomicBoolean = AtomicBoolean(false),
    val stderrRing: RingBuffer = RingBuffer(9),
    val readersDone: CountDownLatch = CountDownLatch(2),
    @Volatile var stdoutThread: Thread? = null,
    @Volatile var stderrThread: Thread? = null,
    val streamDiagnosticsOpen: AtomicBoolean = AtomicBoolean(true),
    val streamDiagnosticsLock: Any = Any(),
    private val diagnosticsFixture: Boolean = false,
    private val debugStdoutDelayMs: Long = 0,
    @Volatile var taskTurnKey: TaskTurnKey? = null,
    private val terminalTracker: TerminalTracker = TerminalTracker(),
    val terminalDone: CountDownLatch = CountDownLatch(1),
    private val terminalState: AtomicInteger = AtomicInteger(0),
    // Guards writes to `stdin`.
    val stdinWriteLock: Any = Any(),
)
