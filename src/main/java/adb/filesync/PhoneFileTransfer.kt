/*
 * Runs phone file operations and the other admitted IPC commands: listing shared-storage folders,
 * pulling a phone file into a sandboxed local output, and pushing a sandboxed local file into the
 * phone's output folders. Requests flow from execute to runTransfer, then to runList, runPull or
 * runPush, which reach the phone through runSync for sync-protocol work or runCommand for shell
 * work. Either path ends in runOverFileChannel for a direct host or runOverAdb for an ADB target;
 * both check access first and keep a 200 ms gate task running on the shared scheduler while the
 * action runs. transferRunning lets only one transfer run per instance, and cachedRoot remembers
 * the phone's storage root after the first lookup. Every phone path is checked by
 * checkRelativePath and resolveScope and rebased by toPhonePath, and resolveExisting refuses
 * symbolic links.
 */
package adb.filesync

import app.adb.transport.PhoneHost
import app.adb.transport.SocketStreams
import app.adb.transport.HostEngine
import app.adb.transport.HostSession
import app.adb.transport.HostState
import app.adb.transport.RequestOp
import app.adb.transport.HostException
import android.os.SystemClock
import app.diagnostics2.DeviceDiagnostics
import app.helper.HelperCommand
import app.phoneuse.PhoneUseCallbacks
import app.phoneuse2.HttpStatus
import app.phoneuse2.AppsAction
import app.phoneuse2.AppsListAction
import app.phoneuse2.BackAction
import app.phoneuse2.DoneRequest
import app.phoneuse2.FilesRequest
import app.phoneuse2.GateCheckTask
import app.phoneuse2.KeyAction
import app.phoneuse2.LaunchAction
import app.phoneuse2.PhoneIpcController
import app.phoneuse2.PhoneIpcErrorDetail
import app.phoneuse2.ScreenAction
import app.phoneuse2.SwipeAction
import app.phoneuse2.TapAction
import app.phoneuse2.TypeAction
import app.phoneuse2.WaitAction
import app.phoneuse2.WaitIdleAction
import app.phoneuse2.pauseForReadiness
import app.phoneuse2.PhoneIpcHost
import app.phoneuse2.PhoneIpcResponseWriter
import app.phoneuse2.TaskRecord
import app.runtime.PackTask
import app.runtime.SwitchCallback
import app.runtime.ThreadNameFactory
import app.transcode.CallbackDispatcher
import app.transcode.FileHandle
import app.transcode.FrameOutputManager
import app.transcode.JobFiles
import app.collections.ActionFunction
import com.bririlor.bririlor.phoneuse.adb.AdbConnection
import com.bririlor.bririlor.phoneuse.adb.AdbOperation
import app.coroutine.ContextFold
import app.runtime.FileNameComparator
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The four constructor lambdas are read on each use rather than captured once, so a policy, access
 * switch or transport that changes mid-transfer is seen on the next check. Their results are cast
 * (to Boolean, FrameOutputManager or ConnectionTarget), so a value of another type fails with a
 * cast exception.
 */
class PhoneFileTransfer(
    val sandboxPolicy: () -> Any?,
    val accessEnabled: () -> Any?,
    val transportProvider: () -> Any?,
    val sandbox: CallbackDispatcher,
) {
    val connector: (Any?, Any?) -> Any? = ContextFold(3)
    val storageRoot: String = "/storage/emulated/0"
    /**
     * Transfer lock: runTransfer sets it with compareAndSet and clears it on every exit once it
     * has won it, so a second concurrent request gets TRY_LATER instead of waiting.
     */
    val transferRunning = AtomicBoolean(false)
    /**
     * Holds the phone's shared-storage root path once resolveRoot has fetched it; null until the
     * first successful lookup.
     */
    val cachedRoot = AtomicReference<String?>(null)

    /**
     * Returns the phone's storage root, asking the phone through a shell command with access
     * required only on the first call and serving cachedRoot afterwards. If the command throws,
     * nothing is cached and the next call asks again.
     */
    internal fun resolveRoot(
        transport: ConnectionTarget,
        cancelCheck: PackTask,
    ): String {
        cachedRoot.get()?.let { return it }
        // The shell result is cast to String, so a command that yields anything else fails here
        // and leaves the cache empty.
        val resolved = runCommand(transport, cancelCheck, true, ActionFunction(this, 11)) as String
        cachedRoot.set(resolved)
        return resolved
    }

    internal fun ensureDirectory(
        transport: ConnectionTarget,
        target: RemoteTarget,
        remoteRoot: String,
        cancelCheck: PackTask,
        onCreate: SwitchCallback,
    ) {
        // Probes the scope's base folder itself (path and base both set to target.base, empty
        // relative part), not the file's own path.
        val directory = RemoteTarget(target.base, target.base, "", target.logicalPrefix)
        // If the first sync probe of the base finds nothing, onCreate fires before the shell step
        // runs for the full target, so the notifier passed by runPush hears about the directory
        // before any change is made.
        if (runSync(transport, cancelCheck, DirectoryTask(
                this,
                directory,
                remoteRoot,
                1,
            )) == null) {
            onCreate.invoke()
            runCommand(transport, cancelCheck, true, DirectoryTask(
                this,
                target,
                remoteRoot,
                2,
            ))
        }
        // A second sync probe must now return something; if the base is still missing after the
        // shell step, the push stops with PATH_DENIED before any temporary file is written.
        if (runSync(transport, cancelCheck, DirectoryTask(
                this,
                directory,
                remoteRoot,
                3,
            )) == null) {
            fail("keva-out directory could not be created")
        }
    }

    /**
     * Throws CANCELLED when keepGoing returns false, throws or returns a non-Boolean, since
     * runCatching maps any failure to false. When requireAccess is set it then throws
     * FILES_DISABLED if the access switch is off. The cancel check runs first, so a cancelled
     * operation reports CANCELLED even if access was also turned off.
     */
    fun checkAccess(keepGoing: () -> Any?, requireAccess: Boolean) {
        if (!(runCatching { keepGoing() }.getOrDefault(false) as Boolean)) {
            throw PhoneShellException(
                HttpStatus.CANCELLED,
                "phone file operation was cancelled before it completed",
                null,
            )
        }
        if (requireAccess && !(accessEnabled() as Boolean)) {
            throw PhoneShellException(
                HttpStatus.FILES_DISABLED,
                "photo and file access was disabled during transfer",
                "Enable ‘Allow access to photos and files’ in Keva Phone Assistant settings.",
            )
        }
    }

    /** Whether photo and file access is still enabled; the transfer watchers keep a channel open only while it is. */
    fun probe(): Boolean = accessEnabled() as Boolean

    /**
     * Runs one files request end to end and turns every failure into a PhoneShellException, except
     * JVM Errors, which are rethrown unchanged. A single diagnostics line is logged on every
     * outcome. On success it logs the listed entry count or 1 for a transfer; on failure it logs
     * the item count chosen before the failure, the bytes counted so far and a status code. It
     * releases transferRunning only if this call acquired it, so a rejected second request never
     * frees the lock held by the first.
     */
    internal fun runTransfer(
        request: FilesRequest,
        startedAt: Long,
        cancelCheck: PackTask,
        notifier: PackTask,
    ): FrameResult {
        val operation = request.action
        val opLabel = request.type.wireName
        val scope = request.scope
        // Shared with the ByteCounter passed into pull and push, so a failure partway through
        // still logs how many bytes had moved.
        val bytes = Ref.LongRef()
        var status = "failed"
        var acquired = false
        var items = 0
        lateinit var result: FrameResult
        var size = 0
        // The try expression yields null on success or the Throwable to rethrow, which lets the
        // lock release and the logging below run once for both outcomes.
        val failure: Throwable? = try {
            if (!(accessEnabled() as Boolean)) {
                throw PhoneShellException(
                    HttpStatus.FILES_DISABLED,
                    "photo and file access is disabled",
                    "Enable ‘Allow access to photos and files’ in Keva Phone Assistant settings.",
                )
            }
            // The access check above runs before the lock is taken, so a disabled-access rejection
            // leaves acquired false and the lock untouched.
            if (!transferRunning.compareAndSet(false, true)) {
                status = "busy"
                throw PhoneShellException(
                    HttpStatus.TRY_LATER,
                    "another phone file transfer is already running",
                    null,
                )
            }
            acquired = true
            checkAccess(cancelCheck, requireAccess = true)
            // A null transport means the session has no file channel yet; the error is thrown
            // after the lock is held, so the release below still runs.
            val transport = transportProvider() as ConnectionTarget?
                ?: throw PhoneShellException(
                    HttpStatus.SESSION_NOT_ACTIVE,
                    "the phone session's file transport is not available",
                    null,
                )
            // Dispatches on the action's ordinal: 0 lists, 1 pulls and 2 pushes. Any other ordinal
            // throws NoWhenBranchMatchedException, which the generic catch below turns into a
            // failed or cancelled error.
            when (operation.ordinal) {
                0 -> {
                    val listed = runList(transport, request, cancelCheck)
                    result = listed
                    size = listed.entries.size
                }
                1 -> {
                    // items is set before the transfer starts, so a failed pull or push still logs
                    // 1 item while a failed listing logs 0.
                    items = 1
                    val policy = sandboxPolicy()
                        as FrameOutputManager?
                        ?: throw PhoneShellException(
                            HttpStatus.PATH_DENIED,
                            "the sandbox path policy is not ready",
                            null,
                        )
                    val transfer = runPull(
                        transport,
                        policy,
                        request,
                        cancelCheck,
                        ByteCounter(bytes, 0),
                    )
                    // The counter may have been updated during streaming; the verified total from
                    // the transfer overwrites it so the log shows the final count.
                    bytes.element = transfer.bytes
                    result = Transfer(transfer.path, transfer.bytes, transfer.sha256, null)
                    size = 1
                }
                2 -> {
                    items = 1
                    val policy = sandboxPolicy()
                        as FrameOutputManager?
                        ?: throw PhoneShellException(
                            HttpStatus.PATH_DENIED,
                            "the sandbox path policy is not ready",
                            null,
                        )
                    val counter = ByteCounter(bytes, 1)
                    val transfer = runPush(
                        transport,
                        policy,
                        request,
                        cancelCheck,
                        notifier,
                        counter,
                    )
                    bytes.element = transfer.bytes
                    result = Transfer(transfer.path, transfer.bytes, transfer.sha256, transfer.mediaStoreId)
                    size = 1
                }
                else -> throw NoWhenBranchMatchedException()
            }
            null
        } catch (e: PhoneShellException) {
            // A PhoneShellException keeps its own error and message; its error code becomes the
            // logged status, replacing any status set earlier such as "busy".
            status = e.error.code
            e
        } catch (e: Throwable) {
            // Errors are rethrown inside this inner try so the catch below captures them as the
            // failure; they still release the lock and get logged, then leave unchanged through
            // the final throw.
            try {
                if (e is Error) throw e
                // cancelCheck answers whether the request may still run. If it may, the failure is
                // treated as a device failure, or as disabled access when the switch is now off.
                // If it may not, the exception is reported as a cancellation whatever its type.
                if (runCatching { cancelCheck() }.getOrDefault(false) as Boolean) {
                    if (!(runCatching { accessEnabled() }.getOrDefault(false) as Boolean)) {
                        status = "E-PHONE-17"
                        throw PhoneShellException(
                            HttpStatus.FILES_DISABLED,
                            "photo and file access was disabled during transfer",
                            "Enable ‘Allow access to photos and files’ in Keva Phone Assistant settings.",
                        )
                    }
                    status = "E-PHONE-20"
                    throw PhoneShellException(
                        HttpStatus.DEVICE_FILES_FAILED,
                        "phone file operation failed (${e.javaClass.simpleName})",
                        null,
                    )
                }
                status = "E-PHONE-08"
                throw PhoneShellException(
                    HttpStatus.CANCELLED,
                    "phone file operation was cancelled before it completed",
                    null,
                )
            } catch (translated: Throwable) {
                // Every branch above throws on purpose; catching here turns the translated
                // exception into the value of the outer expression.
                translated
            }
        }
        // Success path: the lock is always held here, because reaching a result requires passing
        // the compareAndSet.
        if (failure == null) {
            transferRunning.set(false)
            DeviceDiagnostics.log(
                "CTL_FILES",
                startedAt,
                "" to opLabel,
                "scope" to safeCommon(scope),
                "items" to size,
                "bytes" to bytes.element,
                "result" to "",
            )
            return result
        }
        if (acquired) {
            transferRunning.set(false)
        }
        DeviceDiagnostics.log(
            "CTL_FILES",
            startedAt,
            "" to opLabel,
            "scope" to safeCommon(scope),
            "items" to items,
            "bytes" to bytes.element,
            "result" to status,
        )
        throw failure
    }

    /**
     * Runs one admitted command of the IPC controller and answers it through [writer]: the phone
     * task's end there, files here, and every screen command through the shell-uid helper.
     *
     * A files request answers with the listing or the transfer, or the error it ended with. It goes
     * on while the request's window is open, its gate and task are current and no claim is active;
     * the command's write boundary is recorded once, before its first change on the phone.
     */
    fun execute(admitted: TaskRecord, writer: PhoneIpcResponseWriter) {
        // generation is the state's generation number; it tags the screen reply, the finished
        // notice, helper commands and the recovery details in errors.
        val action = admitted.session.action
        val generation = admitted.state.generation
        // The IPC runtime must already be installed; a null runtime throws here before any command
        // runs.
        val controller = PhoneIpcHost.runtime!!
        // Done, files and wait requests are answered locally and return early; every other action
        // falls through to the shell-uid helper below.
        when (action) {
            is DoneRequest -> {
                controller.finishTask(admitted.task)
                // The person hears that the agent finished with the phone (the IPC host's finished notice).
                PhoneIpcHost.serverChannel?.notifier?.let { it.postTaskFinishedIfLive(generation, it.agentConversationId, false) }
                writer.writeDone("finished")
                return
            }
            is FilesRequest -> {
                // cancelCheck and notifier are built from the admitted task's state and deadline
                // and are passed into runTransfer. Only PhoneShellException is turned into an
                // error reply here, so any other exception from the writer leaves execute.
                val cancelCheck = PackTask(controller, admitted.callback, admitted.state, admitted.task, 4)
                val notifier = PackTask(Ref.BooleanRef(), admitted.deadlineMillis, controller, admitted.task, 5)
                try {
                    writer.writeTransferResult(action.type, runTransfer(action, generation, cancelCheck, notifier))
                } catch (e: PhoneShellException) {
                    PhoneIpcResponseWriter.writeError(writer, e.error, action.type, e.message ?: e.error.code, e.detail)
                }
                return
            }
            is WaitAction -> {
                // Waits locally for the requested time; no helper is involved.
                pauseForReadiness(action.millis)
                writer.writeOk(action.type)
                return
            }
        }
        // The helper host is read after the local cases, so done, files and wait still work when
        // the helper is gone.
        val host = PhoneIpcHost.transport?.host
        if (host == null) {
            // execution "not_sent" tells the caller that nothing reached the phone, so a retry
            // cannot repeat an action.
            PhoneIpcResponseWriter.writeError(writer, HttpStatus.BROKER_GONE, action.type, PhoneIpcController.errorMessage(HttpStatus.BROKER_GONE),
                recovery = PhoneIpcErrorDetail(generation = generation, execution = "not_sent"))
            return
        }
        // Apps and wait-idle get their own helper commands; every other action is converted by the
        // controller with the generation as text.
        val command: HelperCommand = when (action) {
            is AppsAction, is AppsListAction -> HelperCommand.Apps
            is WaitIdleAction -> HelperCommand.WaitIdle(action.timeoutMillis)
            else -> PhoneIpcController.toHelperCommand(action, generation.toString())
        }
        // Only guarded actions mark activity on the return coordinator's host bridge; reads such
        // as screen do not.
        if (PhoneIpcController.isGuardedAction(action)) PhoneIpcHost.transport?.returnCoordinator?.hostBridge?.markActivity()
        // The overlay shows while the agent works the phone; each gesture is drawn on its cursor, other inputs labelled.
        controller.readOverlay()?.let { overlay ->
            overlay.show(SystemClock.uptimeMillis())
            // Taps and swipes carry their coordinates, typing uses the focused bounds from the
            // last stored screen tree, and keys, back and launches carry their key code or
            // package. Other actions show the overlay with no cursor status.
            when (action) {
                is TapAction -> app.notice.TapInput(action.x.toFloat(), action.y.toFloat())
                is SwipeAction -> app.notice.SwipeInput(action.fromX.toFloat(), action.fromY.toFloat(), action.toX.toFloat(), action.toY.toFloat(), action.durationMillis)
                is TypeAction -> app.notice.TypeTextEvent(PhoneIpcController.focusedBounds(controller.lastScreenTree.get()))
                is KeyAction -> app.notice.KeyPress(android.view.KeyEvent.keyCodeFromString(action.key))
                is BackAction -> app.notice.KeyPress(android.view.KeyEvent.KEYCODE_BACK)
                is LaunchAction -> app.notice.LaunchEvent(action.packageName)
                else -> null
            }?.let { overlay.showCursorStatus(it, GateCheckTask(controller, generation)) }
        }
        try {
            // The helper reply's first element is ignored; only the JSON answer is used, and the
            // session's timeout limits the wait.
            val (_, answer) = host.request(command.op, command.body(), admitted.session.timeoutMillis)
            // A screen reply stores its tree in lastScreenTree, which later typing actions read
            // for focused bounds; a missing tree is stored and sent as "{}", a missing package as
            // null.
            when (action) {
                is ScreenAction -> writer.writeScreen(
                    answer.optString("pkg").ifEmpty { null },
                    answer.optInt("nodes"),
                    generation,
                    (answer.optJSONObject("tree")?.toString() ?: "{}").also(controller.lastScreenTree::set),
                    null,
                    answer.optBoolean("truncated"),
                )
                is AppsAction, is AppsListAction -> writer.writeEvent(action.type, listOf("packages" to (answer.optJSONArray("packages")?.toString() ?: "[]")))
                is WaitIdleAction -> writer.writeEvent(action.type, listOf("idle" to answer.optBoolean("idle").toString()))
                else -> writer.writeOk(action.type)
            }
        } catch (e: HostException) {
            // An unavailable helper maps to BROKER_GONE and any other helper error to
            // REJECTED_BY_TARGET; both report "sent_unconfirmed" because the command may already
            // have run on the phone.
            val status = if (e.code == app.adb.transport.ErrorCode.HELPER_UNAVAILABLE) HttpStatus.BROKER_GONE else HttpStatus.REJECTED_BY_TARGET
            PhoneIpcResponseWriter.writeError(writer, status, action.type, PhoneIpcController.errorMessage(status), helper = e.code.name,
                recovery = PhoneIpcErrorDetail(generation = generation, execution = "sent_unconfirmed"))
        }
    }

    /**
     * Lists entries for a scope. When sorting by mtime it collects everything the walk allows and
     * then keeps the first limit entries of the reversed comparator order; otherwise it stops
     * collecting at limit and keeps walk order. The walk visits at most 20000 entries, and hitting
     * that cap sets the truncated flag.
     */
    internal fun runList(
        transport: ConnectionTarget,
        request: FilesRequest,
        cancelCheck: PackTask,
    ): ListResult {
        val since = request.since
        val path = request.path
        val limit = request.limit
        val scope = request.scope
        var sinceSeconds: Long? = null
        // since is a calendar date taken as local midnight in the device's default zone and turned
        // into epoch seconds for comparison with entry mtimes. A badly formatted date fails with
        // PATH_DENIED.
        if (since != null) {
            sinceSeconds = try {
                LocalDate.parse(since)
                    .atStartOfDay(ZoneId.systemDefault())
                    .toEpochSecond()
            } catch (e: DateTimeParseException) {
                fail("--since must use YYYY-MM-DD")
            }
        }
        val byTime = request.sort == "mtime"
        // Sorting by time needs every candidate before trimming, so collection is unbounded in
        // that mode; the 20000-visit cap in walkDirectory still applies.
        val collectLimit = if (byTime) Int.MAX_VALUE else limit
        val entries = ArrayList<PhoneFileEntry>()
        // The output scope has two bases. An empty path lists both the media and the files base. A
        // path whose first component is "media" or "files" picks that base. Any other path goes
        // through resolveScope, which picks a base from the file name's category.
        val targets: List<RemoteTarget> = if (scope == "keva-out") {
            checkRelativePath(path)
            if (path.isEmpty()) {
                val mediaBase = toPhonePath("/sdcard/DCIM/Keva")
                val media = RemoteTarget(mediaBase, mediaBase, "", "media")
                val filesBase = toPhonePath("/sdcard/Download/Keva")
                val files = RemoteTarget(filesBase, filesBase, "", "files")
                listOf(media, files)
            } else {
                // Example: path "files/reports" gives head "files" and rest "reports", so the
                // target is base "Download/Keva", path "Download/Keva/reports", relative part
                // "reports", prefix "files".
                val head = path.substringBefore('/')
                val rest = path.substringAfter('/', "")
                val target = when (head) {
                    "media" -> {
                        val base = toPhonePath("/sdcard/DCIM/Keva")
                        RemoteTarget(base, joinPath(base, rest), rest, "media")
                    }
                    "files" -> {
                        val base = toPhonePath("/sdcard/Download/Keva")
                        RemoteTarget(base, joinPath(base, rest), rest, "files")
                    }
                    else -> resolveScope("keva-out", path, write = false)
                }
                listOf(target)
            }
        } else {
            listOf(resolveScope(scope, path, write = false))
        }
        val remoteRoot = resolveRoot(transport, cancelCheck)
        // Only the output scope lists a single level; every other scope walks subfolders too.
        val recursive = scope != "keva-out"
        val progress = TransferProgress()
        val onTick = SwitchCallback(
            23,
            this,
            cancelCheck,
        )
        // The pending queue calls onTick at most once per interval while walkDirectory runs, which
        // gives the cancel check a chance to run during long listings.
        val observed = PendingQueue(onTick)
        // All targets are walked inside one sync session; a failing target aborts the whole
        // listing.
        runSync(
            transport,
            cancelCheck,
            EntryBatch(targets, this, cancelCheck, entries, collectLimit, progress, request, sinceSeconds, remoteRoot, observed, recursive),
        )
        // The truncated flag comes from the shared progress object, so it is set if any target hit
        // the visit cap.
        if (!byTime) return ListResult(entries, progress.truncated)
        val sorted = entries.sortedWith(FileNameComparator(16).reversed())
        val kept = sorted.take(limit)
        return ListResult(kept, progress.truncated)
    }

    /**
     * Pulls one phone file into the sandbox. It stats the source and requires a regular file no
     * larger than 4 GiB. It reserves a new local output, streams the bytes while hashing them, and
     * checks both the byte count against the stat and the SHA-256 against one computed on the
     * phone. Only then, if access is still on, is the output committed. Any failure before the
     * commit aborts the reservation, so no unverified file is published locally.
     */
    internal fun runPull(
        transport: ConnectionTarget,
        policy: FrameOutputManager,
        request: FilesRequest,
        cancelCheck: PackTask,
        counter: ByteCounter,
    ): Transfer {
        var committed = false
        // write is false, so a pull may read from any known scope, not only the output one.
        val target = resolveScope(request.scope, request.path, write = false)
        val remoteRoot = resolveRoot(transport, cancelCheck)
        val remotePath = joinPath(remoteRoot, target.path)
        // The stat is read over its own sync session, so the size used for verification is taken
        // before streaming starts.
        val stat = runSync(transport, cancelCheck, DirectoryTask(this, target, remoteRoot, 4)) as FileStat
        // S_IFMT mask; 0x8000 is a regular file
        val regular = (stat.mode and 0xf000L) == 32768L
        val size = stat.size
        if (!regular) fail("pull source is not a regular file")
        // 4L * 1024 * 1024 * 1024 is 4294967296 bytes; a file of exactly that size passes, one
        // byte more fails.
        if (size < 0L || size > 4L * 1024 * 1024 * 1024) {
            fail("pull source exceeds the 4 GiB limit")
        }
        // Used only when the destination is an existing directory. Example: relative "trip/a.jpg"
        // with destination "out" gives "out/a.jpg".
        val defaultName = target.relative.substringAfterLast('/')
        var destination = request.destination ?: fail("pull destination is missing")
        if (File(destination).isDirectory) {
            destination = File(destination, defaultName).path
        }
        // Rejects destinations outside the sandbox and, going by the message, ones that already
        // exist; a pull never overwrites.
        val finalFile = try {
            policy.resolveOutputFile(destination, false)
        } catch (_: Exception) {
            fail("pull destination is outside the sandbox or already exists")
        }
        // The random name keeps two reservations from colliding.
        val reservationName = "phone-${UUID.randomUUID()}"
        val reservation = try {
            policy.reserveOutput(finalFile, reservationName, false)
        } catch (e: Exception) {
            // A PhoneShellException from the policy keeps its own error; any other failure becomes
            // PATH_DENIED.
            if (e is PhoneShellException) throw e
            fail("pull destination could not be reserved")
        }
        val reserved = reservation.first as JobFiles
        val handle = reservation.second as FileHandle
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            // The receiver writes into the reserved handle and feeds the same digest, so the local
            // hash covers exactly the bytes written.
            val received = (runSync(
                transport,
                cancelCheck,
                FileReceiver(remotePath, this, cancelCheck, digest, handle, counter),
            ) as Number).toLong()
            if (received != size) {
                throw PhoneShellException(
                    HttpStatus.TRANSFER_VERIFY,
                    "pull byte count differs from the file stat",
                    null,
                )
            }
            // The 32 digest bytes become a 64-character string, which is compared as text with the
            // phone-side result.
            val digestHex = digest.digest().joinToString("", transform = { PhoneUseCallbacks(11)(it) as CharSequence })
            if (digestHex != runCommand(transport, cancelCheck, true, ShellCommand(
                    this,
                    remotePath,
                    2,
                )) as String) {
                throw PhoneShellException(
                    HttpStatus.TRANSFER_VERIFY,
                    "pull checksum did not match",
                    null,
                )
            }
            // Access is checked again just before the commit, so turning access off during
            // verification still prevents a local file from appearing.
            checkAccess(cancelCheck, requireAccess = true)
            policy.commitTransaction(reserved, handle)
            committed = true
            return Transfer(finalFile.absolutePath, received, digestHex, null)
        } catch (e: Throwable) {
            // committed guards against aborting after a successful commit; the original exception
            // is always rethrown.
            if (!committed) policy.abortTransaction(reserved, handle)
            throw e
        }
    }

    /**
     * Pushes one sandboxed local file into the output scope. It never overwrites: the bytes go to
     * a hidden temporary file next to the target, are checked by count and SHA-256, and only then
     * are published under the final name. The media id lookup after publishing is best effort, and
     * access is checked between each step. On any failure it tries to delete the temporary file,
     * even if the request was cancelled.
     */
    internal fun runPush(
        transport: ConnectionTarget,
        policy: FrameOutputManager,
        request: FilesRequest,
        cancelCheck: PackTask,
        notifier: PackTask,
        counter: ByteCounter,
    ): Transfer {
        // Only the output scope is writable.
        if (request.scope != "keva-out") {
            fail("push may write only into keva-out")
        }
        val sourcePath = request.source ?: fail("push source is missing")
        val source = try {
            policy.openInputFile(sourcePath)
        } catch (_: Exception) {
            fail("push source is outside the sandbox or is not a regular file")
        }
        val sourceFile = source.first as File
        val input = source.second as InputStream
        // use closes the local input stream on every exit, including the publish and cleanup paths
        // below.
        input.use {
            val length = sourceFile.length()
            if (length < 0L || length > 4L * 1024 * 1024 * 1024) {
                fail("push source exceeds the 4 GiB limit")
            }
            // With no target name given, the source file's own name is used.
            val targetName = request.targetName ?: sourceFile.name
            checkRelativePath(targetName)
            // An optional "media/" or "files/" prefix is stripped before the single-name check.
            // Example: "media/a.jpg" leaves "a.jpg" and passes, while "media/x/a.jpg" leaves
            // "x/a.jpg", which contains '/' and fails.
            val nestedTarget = targetName.substringBefore('/')
            val unscoped = if (setOf("media", "files").contains(nestedTarget)) {
                targetName.substringAfter('/', "")
            } else {
                targetName
            }
            // Names starting with '.' are refused, since that is how the temporary files are named
            // and how listings hide entries.
            if (!isSafeName(unscoped) || unscoped.startsWith('.')) {
                fail("push writes one new file at a time")
            }
            // write=true makes resolveScope refuse nested or empty names after placement.
            val target = resolveScope("keva-out", targetName, write = true)
            val remoteRoot = resolveRoot(transport, cancelCheck)
            val finalPath = joinPath(remoteRoot, target.path)
            // declaredDirectory is shared by the onCreate callback; the same callback is later
            // given to PushTransfer.
            val declaredDirectory = Ref.BooleanRef()
            val onCreate = SwitchCallback(
                22,
                declaredDirectory,
                notifier,
            )
            ensureDirectory(transport, target, remoteRoot, cancelCheck, onCreate)
            // The temporary file sits in the final file's directory, presumably so publishing
            // stays within one folder, and its leading dot keeps it out of runList results.
            val tempPath = finalPath.substringBeforeLast('/') + "/.keva-" + UUID.randomUUID() + ".partial"
            // A non-null result from this sync probe means a file with the random temporary name
            // already exists.
            if (runSync(transport, cancelCheck, ShellCommand(tempPath)) != null) {
                fail("temporary push name already exists")
            }
            // Checked just before streaming: a non-null result means the final name is taken, and
            // the push stops with DESTINATION_EXISTS.
            if (runSync(transport, cancelCheck, DirectoryTask(
                    this,
                    target,
                    remoteRoot,
                    0,
                )) != null) {
                throw PhoneShellException(
                    HttpStatus.DESTINATION_EXISTS,
                    "push target already exists; files push never overwrites",
                    null,
                )
            }
            val digest = MessageDigest.getInstance("SHA-256")
            val sentBytes = Ref.LongRef()
            // Everything from the first written byte onward sits inside this try, so any failure
            // triggers cleanup of the temporary file.
            try {
                runSync(
                    transport,
                    cancelCheck,
                    PushTransfer(onCreate, sentBytes, tempPath, input, length, this, cancelCheck, digest, counter),
                )
                // sentBytes is filled by the transfer task; a short or long write fails
                // verification before any hashing comparison.
                if (sentBytes.element != length) {
                    throw PhoneShellException(
                        HttpStatus.TRANSFER_VERIFY,
                        "push byte count differs from the source file",
                        null,
                    )
                }
                val digestText = digest.digest().joinToString("", transform = { PhoneUseCallbacks(11)(it) as CharSequence })
                // Access is checked before the phone-side hash, because computing it is one more
                // shell command against the phone's storage.
                checkAccess(cancelCheck, requireAccess = true)
                if (digestText != runCommand(transport, cancelCheck, true, ShellCommand(
                        this,
                        tempPath,
                        2,
                    )) as String) {
                    throw PhoneShellException(
                        HttpStatus.TRANSFER_VERIFY,
                        "push checksum did not match before publish",
                        null,
                    )
                }
                checkAccess(cancelCheck, requireAccess = true)
                // Publishing moves the verified temporary file to its final path under the storage
                // root.
                runCommand(transport, cancelCheck, true, PublishFile(
                    this,
                    finalPath,
                    remoteRoot,
                    tempPath,
                ))
                // The media id lookup is optional. Its failures give a null id, except
                // cancellation and disabled access, which are rethrown and so go through cleanup
                // and error reporting.
                val mediaStoreId = try {
                    runCommand(transport, cancelCheck, true, ShellCommand(
                        finalPath,
                        this,
                    )) as Long?
                } catch (e: PhoneShellException) {
                    if (e.error == HttpStatus.CANCELLED || e.error == HttpStatus.FILES_DISABLED) throw e
                    null
                } catch (_: Exception) {
                    null
                }
                checkAccess(cancelCheck, requireAccess = true)
                return Transfer(target.logicalPath(), sentBytes.element, digestText, mediaStoreId)
            } catch (unknownOutcome: Throwable) {
                // JVM Errors skip cleanup and leave unchanged.
                if (unknownOutcome is Error) throw unknownOutcome
                // Cleanup runs with a keep-going check that always answers true and with access
                // not required, so it still runs after a cancellation or after access is turned
                // off.
                try {
                    runCommand(transport, { true }, false, ShellCommand(
                        this,
                        tempPath,
                        3,
                    ))
                } catch (cleanupError: Exception) {
                    // If cleanup fails, the original error is kept but gains a hint that a hidden
                    // partial file may remain; a non-shell failure becomes DEVICE_FILES_FAILED
                    // with the same hint.
                    if (unknownOutcome is PhoneShellException) {
                        throw PhoneShellException(
                            unknownOutcome.error,
                            unknownOutcome.message ?: "phone push failed",
                            "A hidden partial file may remain under Keva output; inspect it before retrying.",
                        )
                    }
                    throw PhoneShellException(
                        HttpStatus.DEVICE_FILES_FAILED,
                        "phone push failed and temporary-file cleanup could not be confirmed",
                        "A hidden partial file may remain under Keva output; inspect it before retrying.",
                    )
                }
                // Cleanup succeeded, so the original failure is rethrown unchanged.
                throw unknownOutcome
            }
        }
    }

    /**
     * Runs an action over a fresh ADB connection. It checks access, opens a lease, starts a 200 ms
     * gate task on the shared scheduler, connects and runs the action with the connection closed
     * by use. The gate is cancelled and the lease closed on every exit, including a failed
     * connect.
     */
    fun runOverAdb(
        adbTarget: AdbTarget,
        keepGoing: () -> Any?,
        requireAccess: Boolean,
        action: (Any?) -> Any?,
    ): Any? {
        checkAccess(keepGoing, requireAccess)
        // The lease argument is 0 when access is required and 10000 otherwise; it is passed as
        // given.
        val lease = AdbOperation(if (requireAccess) 0L else 10_000L)
        val gate = DeferredAction(
            this,
            keepGoing,
            requireAccess,
            lease,
            1,
        )
        // The first gate run comes 200 ms after scheduling. All instances share the
        // single-threaded scheduler, so one slow gate delays the others.
        val gateHandle = scheduler.scheduleAtFixedRate(gate, 200L, 200L, TimeUnit.MILLISECONDS)
        val connection = try {
            connector.invoke(adbTarget, lease) as AdbConnection
        } catch (e: Throwable) {
            // A failed connect cancels the gate and closes the lease before rethrowing, because
            // the finally below is not reached.
            gateHandle.cancel(false)
            lease.close()
            throw e
        }
        return try {
            connection.use { action(it) }
        } finally {
            // cancel(false) stops future runs but does not interrupt a gate run already in
            // progress.
            gateHandle.cancel(false)
            lease.close()
        }
    }

    /**
     * Opens a direct file channel to the phone and runs an action on it. It takes a snapshot of
     * the host's route under its lock and needs an active, direct session that has a key. It then
     * listens on an ephemeral local port, asks the host to connect back with a random 32-byte
     * nonce, and accepts the stream bound to that nonce and session key. Every way of not getting
     * a stream ends in DEVICE_FILES_FAILED. While the action runs, a 200 ms gate task watches the
     * stream, and both are closed afterwards.
     */
    fun runOverFileChannel(
        engine: HostEngine,
        op: RequestOp,
        command: String?,
        keepGoing: () -> Any?,
        requireAccess: Boolean,
        action: (Any?) -> Any?,
    ): Any? {
        checkAccess(keepGoing, requireAccess)
        val host = engine as PhoneHost
        // Sync channels carry no shell command; passing both fails with IllegalArgumentException
        // before any network work.
        require(op != RequestOp.SYNC || command == null) { "a sync channel carries no command" }
        var stream: SocketStreams? = null
        // The route is read under the host's state lock so its state, mode and key are checked
        // together; later use of the route is outside the lock.
        val route = synchronized(host.stateLock) {
            val current = host.activeRoute
            if (host.state() != HostState.ACTIVE ||
                current == null ||
                current.mode != HostSession.DIRECT ||
                current.sessionKey == null
            ) {
                null
            } else {
                current
            }
        }
        val sessionKey = route?.sessionKey
        if (route != null && sessionKey != null) {
            // Resolves to 10000 ms, used for both the host request and the accept wait.
            val timeoutMs = minOf(10_000L, 10_000L).coerceAtLeast(1L)
            // The nonce travels base64url-encoded without padding, 32 bytes becoming 43
            // characters, and is checked again when the channel is accepted.
            val nonceBytes = ByteArray(32)
            SecureRandom().nextBytes(nonceBytes)
            // Backlog 1: only one connection is expected. A socket that cannot be opened is
            // recorded on the host and leads to the final DEVICE_FILES_FAILED.
            val socket = try {
                ServerSocket(0, 1, InetAddress.getByName(""))
            } catch (e: Exception) {
                host.noteFileChannel(e, false)
                null
            }
            if (socket != null) {
                try {
                    val body = JSONObject().put("port", socket.localPort)
                        .put(
                            "nonce",
                            Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes),
                        )
                        .put("service", op.serviceName)
                    if (command != null) body.put("command", command)
                    // A refusal, or a reply without "accepted", is recorded with no cause; other
                    // failures are recorded with their exception. VirtualMachineError and
                    // ThreadDeath propagate.
                    val accepted = try {
                        if ((host.request("file_channel", body, timeoutMs).second as JSONObject)
                                .optBoolean("accepted", false)
                        ) {
                            true
                        } else {
                            host.noteFileChannel(null, false)
                            false
                        }
                    } catch (e: Throwable) {
                        if (e is VirtualMachineError || e is ThreadDeath) throw e
                        host.noteFileChannel(e, false)
                        false
                    }
                    if (accepted) {
                        // noteFileChannel records whether the accept produced a stream; a null
                        // stream falls through to the error below.
                        stream = host.acceptFileChannel(route, socket, nonceBytes, sessionKey, timeoutMs)
                        host.noteFileChannel(null, stream != null)
                    }
                } finally {
                    // The listening socket closes whether or not a channel was accepted; any error
                    // from closing is ignored.
                    runCatching { socket.close() }
                }
            }
        }
        // One error covers every way of not getting a stream: no suitable route, socket failure,
        // refusal or failed accept.
        val liveStream = stream ?: throw PhoneShellException(
            HttpStatus.DEVICE_FILES_FAILED,
            "the phone's direct session did not open a file channel",
            null,
        )
        val gate = DeferredAction(
            this,
            keepGoing,
            requireAccess,
            liveStream,
            0,
        )
        // The gate starts only after the channel is open, so opening time is not watched; the
        // entry check above covers it.
        val gateHandle = scheduler.scheduleAtFixedRate(gate, 200L, 200L, TimeUnit.MILLISECONDS)
        try {
            return action(liveStream)
        } finally {
            // The gate is cancelled before the stream is closed, and errors from closing are
            // ignored so they do not hide the action's result or exception.
            gateHandle.cancel(false)
            runCatching { liveStream.close() }
        }
    }

    /**
     * Runs an action with a shell on the phone. A direct target hands the action a runner built
     * from a gate and a shell runner and calls it right away. An ADB target wraps the action and
     * runs it through runOverAdb, which performs the entry check and the gate. Any other
     * ConnectionTarget throws NoWhenBranchMatchedException.
     */
    fun runCommand(
        transport: ConnectionTarget,
        keepGoing: () -> Any?,
        requireAccess: Boolean,
        action: (Any?) -> Any?,
    ): Any? {
        return when (transport) {
            is DirectTarget -> {
                val shell = ShellRunner2(this, transport, keepGoing, requireAccess)
                val gate = AccessGate(this, keepGoing, requireAccess, 0)
                action(ShellRunner(gate, shell))
            }
            is AdbTarget -> runOverAdb(transport, keepGoing, requireAccess, ShellRunner2(action, this, keepGoing, requireAccess))
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Runs an action inside a sync session, over a file channel for a direct host or over ADB, and
     * always requires access. Any other ConnectionTarget type throws NoWhenBranchMatchedException.
     */
    internal fun runSync(
        transport: ConnectionTarget,
        cancelCheck: PackTask,
        action: (Any?) -> Any?,
    ): Any? {
        return when (transport) {
            is DirectTarget -> runOverFileChannel(
                transport.host,
                RequestOp.SYNC,
                null,
                cancelCheck,
                true,
                SyncOpener(action, this, 0),
            )
            is AdbTarget -> runOverAdb(transport, cancelCheck, true, SyncOpener(action, this, 1))
            else -> throw NoWhenBranchMatchedException()
        }
    }

    companion object {
        /**
         * One second in nanoseconds, 1000000000.
         */
        val ONE_SECOND_NANOS = TimeUnit.MILLISECONDS.toNanos(1_000)
        val STAT_KEYS = setOf("stat_v2", "")
        /**
         * A single thread runs every gate task from every instance.
         */
        val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
            ThreadNameFactory(17),
        )
        val OUTPUT_PATTERN = Regex("")
        /**
         * Captures a leading run of exactly 64 hex digits followed by whitespace, the shape of a
         * SHA-256 hex digest at the start of a line.
         */
        val REPLY_PATTERN = Regex("""^([0-9a-fA-F]{64})\s""")

        val IMAGE_EXTENSIONS =
            setOf("jpg", "jpeg", "png", "gif", "bmp", "", "heic", "heif", "avif", "", "raw")
        val VIDEO_EXTENSIONS =
            setOf("", "", "", "", "", "", "", "", "", "")
        val AUDIO_EXTENSIONS =
            setOf("", "", "", "", "", "", "", "")
        val DOC_EXTENSIONS = setOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )

        /**
         * Keeps diagnostics to a fixed set of scope names; any other caller-supplied scope is
         * logged as "unknown", so free text never reaches the log.
         */
        private fun safeCommon(scope: String): String = when (scope) {
            "camera", "screenshots", "pictures", "movies", "download",
            "wechat", "qq", "keva-out",
            -> scope
            else -> "unknown"
        }

        /**
         * Classifies by the text after the last dot, lowercased with Locale.ROOT, so "A.JPG" gives
         * "image". The sets are checked in the order image, video, audio, doc, and the first match
         * wins.
         */
        fun fileCategory(name: String): String = when (
            name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        ) {
            in IMAGE_EXTENSIONS -> "image"
            in VIDEO_EXTENSIONS -> "video"
            in AUDIO_EXTENSIONS -> "audio"
            in DOC_EXTENSIONS -> "doc"
            else -> "other"
        }

        /**
         * True only for one non-empty path component other than "." or "..", with no '/', NUL,
         * control character or DEL.
         */
        fun isSafeName(name: String): Boolean =
            name.isNotEmpty() &&
                name !in setOf(".", "..") &&
                '/' !in name &&
                '\u0000' !in name &&
                name.none { it.code < 0x20 || it.code == 0x7f }

        /**
         * An empty relative part returns the root unchanged, so no trailing slash is added.
         */
        fun joinPath(root: String, relative: String): String =
            if (relative.isEmpty()) root else "$root/$relative"

        /**
         * Walks one directory depth-first and appends matching entries until limit. progress is
         * shared across the whole walk and all targets: it counts visits against a 20000 cap and
         * holds the truncated flag. The ticker fires its callback at most once per interval, and
         * always on the first visit. A missing directory fails only when required; a directory
         * that disappears before listing is skipped.
         */
        internal fun walkDirectory(
            session: SyncSession,
            target: RemoteTarget,
            depth: Int,
            recursive: Boolean,
            sinceSeconds: Long?,
            kind: String,
            limit: Int,
            entries: ArrayList<PhoneFileEntry>,
            remoteRoot: String,
            ticker: PendingQueue,
            progress: TransferProgress,
            required: Boolean,
        ) {
            if (entries.size >= limit) return
            // resolveExisting checks every path component for symlinks and types before the
            // directory is listed.
            val directory = resolveExisting(session, target, remoteRoot, true)
            val path = target.path
            if (directory == null) {
                if (required) fail("the phone directory does not exist")
                return
            }
            // A directory removed between the stat and the listing is skipped rather than failing
            // the whole walk.
            val children = try {
                session.list(joinPath(remoteRoot, path))
            } catch (_: NotFoundException) {
                return
            }
            // Children are visited in comparator order, so which entries fill limit depends on
            // that order.
            for (child in children.sortedWith(FileNameComparator(15))) {
                // Stop walking after 20000 entries and mark the listing truncated
                var visited = progress.visited
                // The cap counts every child seen, including hidden and skipped ones.
                if (visited >= 20000) {
                    progress.truncated = true
                    return
                }
                visited++
                progress.visited = visited
                // lastTick is null before the first tick, so the callback runs on the very first
                // child and then once every intervalNanos.
                val now = (ticker.clock.invoke() as Number).toLong()
                val last = ticker.lastTick
                if (last == null || now - last >= ticker.intervalNanos) {
                    ticker.lastTick = now
                    ticker.callback.invoke()
                }
                val name = child.name
                // Hidden names and names that fail isSafeName are skipped, and so is their whole
                // subtree.
                if (isSafeName(name) && !name.startsWith('.') && !name.startsWith(".trashed-")) {
                    val stat = child.stat
                    val isDir = stat.isDirectory()
                    // Only directories and regular files are kept; links, devices, sockets and
                    // pipes are skipped.
                    if (!isDir && (stat.mode and 0xf000L) != 32768L) {
                        continue
                    }
                    // Directories pass the kind filter regardless of kind, and files are matched
                    // by their extension category.
                    val category = if (isDir) "directory" else fileCategory(name)
                    val relative = target.relative
                    val childTarget = RemoteTarget(
                        target.base,
                        "$path/$name",
                        if (relative.isNotEmpty()) "$relative/$name" else name,
                        target.logicalPrefix,
                    )
                    // The mtime filter applies to directories too, but recursion below does not
                    // depend on it, so an old folder is still entered.
                    if ((sinceSeconds == null || stat.mtime >= sinceSeconds) &&
                        (kind == "any" || isDir || category == kind)
                    ) {
                        entries.add(PhoneFileEntry(childTarget.logicalPath(), stat.size, stat.mtime, category, isDir))
                        if (entries.size >= limit) return
                    }
                    // Recursion needs the recursive flag and stops once depth reaches 4;
                    // subfolders are never required, so one that vanishes is skipped.
                    if (recursive && isDir && depth < 4 && entries.size < limit && progress.visited < 20000) {
                        walkDirectory(
                            session,
                            childTarget,
                            depth + 1,
                            true,
                            sinceSeconds,
                            kind,
                            limit,
                            entries,
                            remoteRoot,
                            ticker,
                            progress,
                            false,
                        )
                    }
                    if (entries.size >= limit) return
                }
            }
        }

        /**
         * Wraps the value in single quotes and replaces each inner quote with '\'' . Example: it's
         * becomes 'it'\''s'.
         */
        fun shellQuote(value: String): String =
            "'${value.replace("'", "'\\''")}'"

        /**
         * Every path and validation failure in this code is reported as PATH_DENIED.
         */
        fun fail(message: String): Nothing =
            throw PhoneShellException(HttpStatus.PATH_DENIED, message, null)

        /**
         * Maps a scope and relative path to a target under shared storage. Fixed scopes look up a
         * base folder. The output scope takes an optional "media" or "files" prefix, or else picks
         * media for image or video names and files otherwise. Example: "photo.jpg" gives base
         * "DCIM/Keva", path "DCIM/Keva/photo.jpg", relative "photo.jpg", prefix "media". Writes
         * must name exactly one file.
         */
        fun resolveScope(
            scope: String,
            relative: String,
            write: Boolean,
        ): RemoteTarget {
            val roots = mapOf(
                "camera" to "/sdcard/DCIM/Camera",
                "screenshots" to "/sdcard/DCIM/Screenshots",
                "pictures" to "/sdcard/Pictures",
                "movies" to "/sdcard/Movies",
                "download" to "/sdcard/Download",
                "wechat" to "/sdcard/Download/WeiXin",
                "qq" to "/sdcard/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv",
            )
            if (scope == "keva-out") {
                checkRelativePath(relative)
                var suffix = relative
                var placement: Pair<String, String>? = when (suffix.substringBefore('/')) {
                    "media" -> "/sdcard/DCIM/Keva" to "media"
                    "files" -> "/sdcard/Download/Keva" to "files"
                    else -> null
                }
                if (placement != null) {
                    suffix = suffix.substringAfter('/', "")
                }
                // Placement is chosen from the last component's category only when no prefix was
                // given.
                val probe = suffix.substringAfterLast('/')
                if (placement == null) {
                    placement = if (setOf("image", "video").contains(fileCategory(probe))) {
                        "/sdcard/DCIM/Keva" to "media"
                    } else {
                        "/sdcard/Download/Keva" to "files"
                    }
                }
                val base = placement.first
                // Checked again after the prefix is stripped, so "media/" with nothing after it
                // gives an empty suffix, which listing allows but writing rejects.
                checkRelativePath(suffix)
                if (write && suffix.contains('/')) fail("push writes one new file at a time")
                if (write && suffix.isEmpty()) fail("push target name is missing")
                return RemoteTarget(toPhonePath(base), joinPath(toPhonePath(base), suffix), suffix, placement.second)
            }
            // An unknown scope fails before the relative path is checked.
            val base = roots[scope] ?: fail("unknown phone file scope")
            checkRelativePath(relative)
            return RemoteTarget(toPhonePath(base), joinPath(toPhonePath(base), relative), relative, "")
        }

        /**
         * Turns an absolute "/sdcard/…" path into one relative to the storage root. Example:
         * "/sdcard/DCIM/Camera" gives "DCIM/Camera". Any other prefix fails.
         */
        fun toPhonePath(path: String): String {
            if (!path.startsWith("/sdcard/")) fail("phone path is outside shared storage")
            return path.removePrefix("/sdcard/")
        }

        // Mode bits: S_IFMT 0xf000, S_IFLNK 0xa000, S_IFREG 0x8000
        internal fun resolveExisting(
            session: SyncSession,
            target: RemoteTarget,
            remoteRoot: String,
            directory: Boolean,
        ): FileStat? {
            // Stats the storage root and then each component below it, one stat per component.
            // Example: path "DCIM/Keva/a.jpg" stats root, root/DCIM, root/DCIM/Keva and
            // root/DCIM/Keva/a.jpg. A missing component returns null, and a symlink anywhere
            // fails.
            var path = remoteRoot
            var result = session.stat(remoteRoot) ?: fail("the phone's shared-storage root does not exist")
            // The root itself must be a real directory, not a link to one.
            if ((result.mode and 0xf000L) == 0xa000L || !result.isDirectory()) {
                fail("phone storage root is not a directory")
            }
            val components = target.path
                .split(*charArrayOf('/'))
                .filter { it.isNotEmpty() }
            // Every component is stat'ed without following links, so a link placed partway down
            // the path is caught before anything beneath it is touched.
            for ((index, component) in components.withIndex()) {
                path = "$path/$component"
                result = session.stat(path) ?: return null
                val mode = result.mode
                if ((mode and 0xf000L) == 0xa000L) fail("phone path contains a symbolic link")
                val last = index == components.lastIndex
                if (!last && !result.isDirectory()) fail("phone path parent is not a directory")
                if (last && directory && !result.isDirectory()) fail("phone path is not a directory")
                // When a file is expected, the last component must be a regular file; a directory
                // there fails.
                if (last && !directory && (mode and 0xf000L) != 0x8000L) {
                    fail("phone path is not a regular file")
                }
            }
            // An empty path means the root itself, which is valid only when a directory is
            // expected.
            if (components.isEmpty() && !directory) fail("phone path is not a regular file")
            return result
        }

        /**
         * Allows the empty string. Otherwise the path must be relative, with no NUL, control
         * character or DEL, and every '/'-separated part must be non-empty and not "." or "..".
         * Example: "a//b" and "a/" both fail on an empty part.
         */
        fun checkRelativePath(path: String) {
            if (
                path.startsWith('/') ||
                '\u0000' in path ||
                path.any { it.code < 0x20 || it.code == 0x7f }
            ) {
                fail("phone path must be a clean relative path")
            }
            if (path.isNotEmpty()) {
                path.split(*charArrayOf('/')).forEach { part ->
                    if (part.isEmpty() || part == "." || part == "..") {
                        fail("phone path contains an invalid component")
                    }
                }
            }
        }
    }
}
