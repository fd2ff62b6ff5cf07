package app.phoneuse2

import adb.filesync.PhoneFileTransfer
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.util.Log
import app.diagnostics2.DeviceDiagnostics
import app.diagnostics2.ForegroundPackage
import app.galretec.dispatch.IpcContext
import app.helper.GateRefusal
import app.helper.HelperCommand
import app.notice.Bounds
import app.notice.PhoneOverlayController
import app.notice.PhoneOverlayOwner
import app.phoneuse2.PhoneIpcHost.blockReasonOf
import app.phoneuse2.Session
import java.io.File
import java.io.IOException
import java.util.UUID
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
    bindFilesystem: (File) -> PhoneIpcServer.BindResult = PhoneIpcServer.Companion::bindFilesystem,
    peerUid: (LocalSocket) -> Int? = PhoneIpcServer.Companion::peerUid,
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
) {
// Each request line the server reads is handed to dispatch.
private val server = PhoneIpcServer(
File(filesDir, "ipc"),
bindFilesystem,
peerUid,
serverClock,
::dispatch,
)
val sessionState = Session()
private val commandContext = IpcContext(
sessionState,
stateProvider,
selfId,
expectedWrapperDeviceId,
packageNameReader,
trustedUid,
currentUserId,
clockMillis,
) { readOverlay() }
private val commandRunner = PhoneCommandRouter(
sessionState,
commandContext,
stateProvider,
elapsedClock,
packageNameReader,
uptimeClock,
clockMillis,
readinessPause,
{ pushForegroundPackage() },
handoffClock,
childUserReader,
instanceId,
::executeAdmitted,
)

private fun executeAdmitted(
admitted: AdmittedPhoneRequest,
writer: PhoneIpcResponseWriter,
) {
        helperHost.execute(admitted, writer)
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
val last = sessionState.lastTask.get()?.takeIf { it.timestampMillis == sessionId }?.packageName
            ?: return false
if (callerPackage == last) return false
val now = clockMillis()
val inhibitedSinceMs = sessionState.cancelFlag.get()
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
op = owner,
callbackTag = event?.tag.orEmpty(),
callback = event?.callback ?: Callback.NONE,
callbackDispatch = callback,
sessionId = sessionId,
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
val current = ForegroundPackage.parse(packageNameReader()) ?: return
overlayReader()?.retire(PhoneOverlayOwner(current, null))
}

companion object {
fun isGuardedAction(action: PhoneAction): Boolean =
    action is PhoneAction.Tap || action is PhoneAction.Swipe || action is PhoneAction.TypeText ||
        action is PhoneAction.PressKey || action is PhoneAction.LaunchApp || action is PhoneAction.Files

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
 * The when is exhaustive, so adding an ErrorCode will not compile until it has a message here.
 */
fun errorMessage(error: ErrorCode): String = when (error) {
    ErrorCode.INVALID_REQUEST -> "the request is not valid"
    ErrorCode.DISABLED ->
        "Orvo Phone Assistant is off; turn it on in Orvo \u203a Settings \u203a AI & tools \u203a Orvo Phone Assistant"
    ErrorCode.LOCKED -> "the device is locked"
    ErrorCode.SESSION_INACTIVE ->
        "the phone-use session is not active (the helper has not started, or stopped answering)"
    ErrorCode.SESSION_CHANGED -> "the phone-use session changed while the command was queued; retry"
    ErrorCode.REFUSED -> "the operation was refused on the device"
    ErrorCode.QUEUE_TIMEOUT ->
        "the command was not sent in time: it waited behind other commands past its deadline"
    ErrorCode.STOPPED -> "the phone-use session was stopped"
    ErrorCode.BUSY -> "the phone-use service is busy; retry"
    ErrorCode.UNAVAILABLE -> "the phone-use service is not available"
    ErrorCode.OUTPUT_NOT_WRITABLE -> "the output path cannot be written"
    ErrorCode.FOREGROUND_CHANGED -> "the screen changed since your last read; read it again before acting"
    ErrorCode.USER_TOOK_OVER ->
        "the user took over the phone; stop operating, call done, and ask the user whether to continue"
    ErrorCode.PAUSED -> "the assistant is paused after an interruption; ask the user whether to continue"
    ErrorCode.HANDED_OFF -> "the phone is with the user; end your turn and wait for them to continue"
    ErrorCode.PATH_NOT_ALLOWED -> "the phone path or local sandbox path is not allowed"
    ErrorCode.FILES_DISABLED -> "photo and file access is off in Orvo Phone Assistant settings"
    ErrorCode.TARGET_EXISTS -> "the orvo-out target already exists; files push never overwrites"
    ErrorCode.TRANSFER_VERIFY_FAILED -> "the file transfer failed its size or SHA-256 check"
    ErrorCode.FILE_OPERATION_FAILED -> "the phone file operation failed"
    ErrorCode.INSTALLER_ACTIVE ->
        "the user is acting on an installer screen; do not touch the screen until they are done"
    ErrorCode.APPS_UNREADABLE -> "the installed apps could not be read"
    ErrorCode.NOT_MAIN_USER -> "files and app listing are only available in the phone's main user"
}

/**
 * Only Tap, Swipe, TypeText and PressKey carry the generation. The actions that throw must be
 * handled before the host is asked to execute.
 */
fun toHelperCommand(action: PhoneAction, generation: String): HelperCommand = when (action) {
    is PhoneAction.Screen -> HelperCommand.Screen(action.options)
    is PhoneAction.Tap -> HelperCommand.Tap(generation, action.x, action.y)
    is PhoneAction.Swipe -> HelperCommand.Swipe(
        action.fromX,
        action.fromY,
        action.toX,
        action.toY,
        action.durationMs,
        generation,
    )
    is PhoneAction.TypeText -> HelperCommand.TypeText(action.text, generation)
    is PhoneAction.PressKey -> HelperCommand.PressKey(action.key, generation)
    is PhoneAction.LaunchApp -> HelperCommand.LaunchApp(action.packageName)
    is PhoneAction.Back -> HelperCommand.Back
    is PhoneAction.Wait -> HelperCommand.Wait(action.millis)
    is PhoneAction.TaskBegin ->
        throw IllegalStateException("task-begin is handled before the host is asked to execute")
    is PhoneAction.Done ->
        throw IllegalStateException("done is handled before the host is asked to execute")
    is PhoneAction.Status ->
        throw IllegalStateException("status is handled before the host is asked to execute")
    is PhoneAction.Handoff ->
        throw IllegalStateException("handoff is handled before the host is asked to execute")
    is PhoneAction.Files ->
        throw IllegalStateException("files are handled outside the helper host")
    is PhoneAction.Apps ->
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
        val code = ErrorCode.FOREGROUND_CHANGED
        // execution "not_sent" tells the client that the action never reached the helper.
        PhoneIpcResponseWriter.writeError(writer, code, action.type, errorMessage(code), recovery = PhoneIpcErrorDetail(execution = "not_sent"))
}
}
}

private const val TAG = "orvo-phone-ipc"
/**
 * Takeover stays blocked while now minus the cancel time is 3_000 ms or less.
 */
private const val CANCEL_INHIBIT_WINDOW_MS: Long = 3_000L
