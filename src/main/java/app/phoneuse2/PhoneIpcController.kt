package app.phoneuse2

import adb.filesync.PhoneFileTransfer
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.util.Log
import app.adb.transport.StopReason
import app.diagnostics2.DeviceDiagnostics
import app.gate.ErrorCode as GateRefusal
import app.helper.HelperCommand
import app.notice.Bounds
import app.notice.PhoneOverlayController
import app.notice.PhoneOverlayOwner
import app.phoneuse2.PhoneIpcHost.blockReasonOf
import app.phoneuse2.Session
import app.runtime.CallbackDispatcher
import app.storage.StorageCleaner
import diagnostics.ConversationIds
import queue.CommandQueue
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Owns the filesystem IPC server, the session state and the command router. Clocks, readers and
 * socket hooks are parameters so tests can replace them.
 */
class PhoneIpcController(
filesDir: File,
    private val selfId: String,
    expectedWrapperDeviceId: String,
    private val helperHost: PhoneFileTransfer,
    bindFilesystem: (File) -> PhoneIpcServer2.BindResult = PhoneIpcServer2.Companion::bindFilesystem,
    peerUid: (LocalSocket) -> Int? = PhoneIpcServer2.Companion::peerUid,
    serverClock: () -> Long = { SystemClock.elapsedRealtime() },
    elapsedClock: () -> Long = { SystemClock.elapsedRealtime() },
    val stateProvider: () -> PhoneUseAgentGateState = ::currentGateState,
    uptimeClock: () -> Long = { SystemClock.uptimeMillis() },
    private val secondaryProvider: () -> Session = ::currentSecondaryState,
private val overlayReader: () -> PhoneOverlayController? = { PhoneOverlayController.current },
    currentUserId: () -> Int = { Process.myUid() / 100_000 },
private val packageNameReader: () -> String = { PhoneAccessibilityService.currentPackageName },
    trustedUid: (Int) -> Boolean = { it == Process.myUid() },
    handoffClock: () -> Long = { SystemClock.elapsedRealtime() },
val clockMillis: () -> Long = { System.currentTimeMillis() },
private val onRequest: (Any?) -> Unit = {},
    childUserReader: () -> String? = { null },
    readinessPause: (Long) -> Unit = ::pauseForReadiness,
    instanceId: String = UUID.randomUUID().toString().substring(0, 8),
) : () -> Unit {
/** Run again (PhoneIpcHost.runtimeScheduler, TaskInvoker kind 11), it starts listening unless it already does. */
override fun invoke() = startListening()

// Each request line the server reads is handed to dispatch.
val server = PhoneIpcServer2(
File(filesDir, "ipc"),
bindFilesystem,
peerUid,
serverClock,
// The request admission: CallbackDispatcher's IPC-command branch on this controller.
CallbackDispatcher(3, this, PhoneIpcController::class.java, "dispatch", DISPATCH_SIGNATURE, 0, ADMIT_COMMAND),
)
/** The phone tasks of the agent, by id; the default task serves requests that name none. */
val sessionState = StorageCleaner.forSessions()
private val commandContext = GateStateSource(stateProvider, clockMillis, readinessPause)
// When the user last stopped a task; takeover stays inhibited for a while after it.
private val cancelledAt = AtomicReference<Long?>(null)
/** Set when an interruption was recorded since the agent last asked for the status. */
val stateChanged = AtomicBoolean(false)
// The last screen read, whose focused field places the typing label.
val lastScreenTree = AtomicReference("{}")
val commandRunner = PhoneCommandRouter(
sessionState,
commandContext,
stateProvider,
{ currentUserId() == 0 },
{ PhoneIpcHost.availabilityOf(stateProvider()).reason },
childUserReader,
clockMillis,
readinessPause,
this,
{ pushForegroundPackage() },
::executeAdmitted,
instanceId,
CommandQueue(::executeAdmitted),
)

private fun executeAdmitted(
admitted: TaskRecord,
writer: PhoneIpcResponseWriter,
) {
        helperHost.execute(admitted, writer)
}

/** Ends [task]: it leaves the registry and stops being the current task. */
fun finishTask(task: Session) {
        if (task.sessionId == null) return
        if (task.state.compareAndSet(SessionState.ACTIVE, SessionState.FINISHING)) {
            sessionState.finishTask(app.tasks.SessionClaim(task, null, task.generation.get()))
        }
        commandRunner.clearIfCurrent(task.sessionId)
}

/** The agent's current phone task, if one runs. */
fun currentTask(): Session? = commandRunner.currentTask()

/** Whether the IPC socket is served now. */
fun isServing(): Boolean = server.running.get() && server.serverSocket != null

/**
 * The user stopped task [taskId] (owned by [ownerToken]) with [reason]: it ends, and a takeover
 * stays inhibited for a while.
 */
fun stopTask(taskId: String?, revision: Long, ownerToken: String?, message: String?, reason: StopReason) {
        val task = currentTask() ?: return
        if (task.sessionId != taskId || task.ownerToken != ownerToken || task.generation.get() != revision) return
        cancelledAt.set(clockMillis())
        DeviceDiagnostics.log("CTL_TASK_STOPPED", stateProvider().generation, "reason" to reason.name, "message" to (message != null))
        finishTask(task)
}
fun startListening() {
        val server = this.server
        val socketFile = server.socketFile
        val started = server.started
        // Only the first call proceeds; later calls return at once until a bind failure clears the
        // flag.
        if (!started.compareAndSet(false, true)) return
        val directory = server.directory
        directory.mkdirs()
        // 448 is 0o700. A chmod failure is only logged and binding still goes ahead.
        try {
            // rwx------
            Os.chmod(directory.absolutePath, 448)
        } catch (e: Throwable) {
            Log.w(TAG, "could not chmod ipc dir: ${e.message}")
        }
        if (socketFile.exists()) {
            // A stale socket file is only unlinked when nobody answers on it.
            try {
                LocalSocket(LocalSocket.SOCKET_STREAM).use { probe ->
                    probe.connect(
                        LocalSocketAddress(
                            socketFile.absolutePath,
                            LocalSocketAddress.Namespace.FILESYSTEM,
                        ),
                    )
                }
                Log.w(TAG, "socket already served by a live listener; not unlinking")
            } catch (e: IOException) {
                // A failed connect means the file is stale, so deleting it lets bind reuse the
                // path.
                runCatching { socketFile.delete() }
            }
        }
        // If bind fails, started is reset so startListening can be called again.
        val bound = try {
            server.bind(socketFile)
        } catch (e: Throwable) {
            started.set(false)
            throw IllegalStateException("could not bind ${socketFile.absolutePath}: ${e.message}")
        }
        server.serverSocket = bound.serverSocket
        // 384 is 0o600, so only the owning uid can open the socket.
        try {
            // rw-------
            Os.chmod(socketFile.absolutePath, 384)
        } catch (e: Throwable) {
            Log.w(TAG, "could not chmod socket: ${e.message}")
        }
        // A daemon thread, so the accept loop never keeps the process alive on its own.
        val thread = Thread({ server.acceptLoop(bound) }, "orvo-phone-accept")
        thread.isDaemon = true
        thread.start()
        Log.i(TAG, "phone IPC listening at " + socketFile.absolutePath)
}

// Takeover needs another package, neither null nor self, and a sessionId that matches the last
// task's timestamp. It is also blocked within 3 s after a cancel. For example, a cancel at 10_000
// and now at 12_500 gives 2_500, which is not over 3_000, so the answer is false. Exactly 3_000 is
// also false.
fun canTakeOver(sessionId: Long, callerPackage: String?): Boolean {
if (callerPackage == null || callerPackage == selfId) return false
@Suppress("UNCHECKED_CAST")
val last = (sessionState.lastTask as AtomicReference<PackageEvent?>).get()?.takeIf { it.timestampMillis == sessionId }?.packageName
            ?: return false
if (callerPackage == last) return false
val now = clockMillis()
val inhibitedSinceMs = cancelledAt.get()
return inhibitedSinceMs == null || now - inhibitedSinceMs > CANCEL_INHIBIT_WINDOW_MS
}

// Returns null when the gate allows the send. A refusal is logged with the gate state before it is
// returned.
fun checkGate(expected: Long): GateRefusal? {
val gate = stateProvider()
val refusal = blockReasonOf(gate, expected)
val reason = refusal
        reason?.let {
            DeviceDiagnostics.log(
                "CTL_GATE_REFUSE_SEND",
                gate.generation,
                "code" to it,
                "expectedGeneration" to expected,
                "enabled" to gate.enabled,
                "unlocked" to gate.unlocked,
                "sessionActive" to gate.sessionActive,
            )
        }
return refusal
}
private fun dispatch(
request: String,
writer: PhoneIpcResponseWriter,
cancelled: () -> Boolean,
) {
        // The hook sees the raw request before admission, including requests that are later
        // rejected.
        onRequest(request)
        commandRunner.admitCommand(request, writer, cancelled)
}
// Returns null unless the current task has an owner token, an op matching it (when op is given)
// and a session id. Without a recorded error, a record is only built when preferCurrentSession is
// set and the task is still current.
fun findSession(
callback: CommandDispatchInfo,
op: String?,
preferCurrentSession: Boolean,
): PhoneInterruptionRecord? {
val session = commandRunner.currentTask() ?: return null
val owner = session.ownerToken ?: return null
if (op != null && op != owner) return null
// The last error counts only while this task is still the current one.
val event = session.lastError.get()?.takeIf { sessionState.isTaskCurrent(session) }
if (event == null && (!preferCurrentSession || !sessionState.isTaskCurrent(session))) {
return null
}
val sessionId = session.sessionId ?: return null
return PhoneInterruptionRecord(
conversationId = owner,
op = event?.tag.orEmpty(),
deliveryState = event?.callback ?: Callback.NONE,
reason = callback,
taskId = sessionId,
)
}
// Any failure reading the overlay gives null. VirtualMachineError and ThreadDeath are rethrown
// instead.
fun readOverlay(): PhoneOverlayController? = try {
            overlayReader()
        } catch (throwable: Throwable) {
            if (throwable is VirtualMachineError || throwable is ThreadDeath) throw throwable
            Log.w(TAG, "overlay read failed: ${throwable.message}")
            null
        }
fun pushForegroundPackage() {
// An unparseable package name does nothing. Here, unlike readOverlay, exceptions from
// overlayReader reach the caller.
val current = ConversationIds.normalize(packageNameReader()) ?: return
overlayReader()?.retire(PhoneOverlayOwner(current, null))
}

companion object {
fun isGuardedAction(action: PhoneAction): Boolean =
    action is TapAction || action is SwipeAction || action is TypeAction ||
        action is KeyAction || action is LaunchAction || action is FilesRequest

/**
 * Returns the bounds of the first focused node whose "b" array has exactly four numbers. A focused
 * node with any other box length is skipped and the search goes on.
 */
fun focusedBounds(tree: String): Bounds? {
    try {
        val nodes = JSONObject(tree).optJSONArray("nodes")
        if (nodes != null) {
            for (index in 0 until nodes.length()) {
                val node = nodes.optJSONObject(index)
                if (node != null && node.optBoolean("focused")) {
                    val box = node.optJSONArray("b")
                    if (box != null && box.length() == 4) {
                        return Bounds(
                            box.getDouble(0).toFloat(),
                            box.getDouble(1).toFloat(),
                            box.getDouble(2).toFloat(),
                            box.getDouble(3).toFloat(),
                        )
                    }
                }
            }
        }
    } catch (e: Exception) {
        // A malformed tree simply has no focused bounds.
    }
    return null
}

/**
 * The when is exhaustive, so adding an HttpStatus will not compile until it has a message here.
 */
fun errorMessage(error: HttpStatus): String = when (error) {
    HttpStatus.INVALID_REQUEST -> "the request is not valid"
    HttpStatus.SWITCH_OFF ->
        "Orvo Phone Assistant is off; turn it on in Orvo \u203a Settings \u203a AI & tools \u203a Orvo Phone Assistant"
    HttpStatus.LOCKED -> "the device is locked"
    HttpStatus.SESSION_NOT_ACTIVE ->
        "the phone-use session is not active (the helper has not started, or stopped answering)"
    HttpStatus.SESSION_STALE -> "the phone-use session changed while the command was queued; retry"
    HttpStatus.REJECTED_BY_TARGET -> "the operation was refused on the device"
    HttpStatus.DEADLINE_SKIPPED ->
        "the command was not sent in time: it waited behind other commands past its deadline"
    HttpStatus.CANCELLED -> "the phone-use session was stopped"
    HttpStatus.TRY_LATER -> "the phone-use service is busy; retry"
    HttpStatus.BROKER_GONE -> "the phone-use service is not available"
    HttpStatus.LOCAL_IO -> "the output path cannot be written"
    HttpStatus.SCREEN_MOVED -> "the screen changed since your last read; read it again before acting"
    HttpStatus.USER_TOOK_OVER ->
        "the user took over the phone; stop operating, call done, and ask the user whether to continue"
    HttpStatus.PAUSED -> "the assistant is paused after an interruption; ask the user whether to continue"
    HttpStatus.HANDED_OFF -> "the phone is with the user; end your turn and wait for them to continue"
    HttpStatus.PATH_DENIED -> "the phone path or local sandbox path is not allowed"
    HttpStatus.FILES_DISABLED -> "photo and file access is off in Orvo Phone Assistant settings"
    HttpStatus.DESTINATION_EXISTS -> "the orvo-out target already exists; files push never overwrites"
    HttpStatus.TRANSFER_VERIFY -> "the file transfer failed its size or SHA-256 check"
    HttpStatus.DEVICE_FILES_FAILED -> "the phone file operation failed"
    HttpStatus.AWAITING_USER_CONFIRMATION ->
        "the user is acting on an installer screen; do not touch the screen until they are done"
    HttpStatus.APPS_LIST_FAILED -> "the installed apps could not be read"
    HttpStatus.UNSUPPORTED_USER -> "files and app listing are only available in the phone's main user"
}

/**
 * Only Tap, Swipe, TypeText and PressKey carry the generation. The actions that throw must be
 * handled before the host is asked to execute.
 */
fun toHelperCommand(action: PhoneAction, generation: String): HelperCommand = when (action) {
    is ScreenAction -> HelperCommand.Screen(action.shot)
    is TapAction -> HelperCommand.Tap(generation, action.x, action.y)
    is SwipeAction -> HelperCommand.Swipe(
        action.fromX,
        action.fromY,
        action.toX,
        action.toY,
        action.durationMillis,
        generation,
    )
    is TypeAction -> HelperCommand.TypeText(action.text, generation)
    is KeyAction -> HelperCommand.PressKey(action.key, generation)
    is LaunchAction -> HelperCommand.LaunchApp(action.packageName)
    is BackAction -> HelperCommand.Back
    is WaitAction -> HelperCommand.Wait(action.millis)
    is TaskBeginAction ->
        throw IllegalStateException("task-begin is handled before the host is asked to execute")
    is DoneRequest ->
        throw IllegalStateException("done is handled before the host is asked to execute")
    is StatusAction ->
        throw IllegalStateException("status is handled before the host is asked to execute")
    is HandoffCommand ->
        throw IllegalStateException("handoff is handled before the host is asked to execute")
    is FilesRequest ->
        throw IllegalStateException("files are handled outside the helper host")
    else ->
        throw IllegalStateException("the app list is handled outside the helper host")
}

fun reportForegroundChange(
action: PhoneAction,
writer: PhoneIpcResponseWriter,
generation: Long,
) {
        DeviceDiagnostics.log(
            "CTL_FOREGROUND_CHANGED",
            generation,
            "op" to action.type.wireName,
        )
        val code = HttpStatus.SCREEN_MOVED
        // execution "not_sent" tells the client that the action never reached the helper.
        PhoneIpcResponseWriter.writeError(writer, code, action.type, errorMessage(code), recovery = PhoneIpcErrorDetail(execution = "not_sent"))
}
}
}

private const val TAG = "orvo-phone-ipc"
/** CallbackDispatcher's IPC-command branch is every opId past its numbered ones (0 to 6). */
internal const val ADMIT_COMMAND = 7
internal const val DISPATCH_SIGNATURE =
    "dispatch(Ljava/lang/String;Lapp/phoneuse2/PhoneIpcResponseWriter;Lkotlin/jvm/functions/Function0;)V"
/**
 * Takeover stays blocked while now minus the cancel time is 3_000 ms or less.
 */
private const val CANCEL_INHIBIT_WINDOW_MS: Long = 3_000L

/** The controller under the name the runtime's merged classes give it (the server side of the phone IPC). */
typealias PhoneIpcServer = PhoneIpcController
