/*
 * Packs many small tasks into one callable object that a numeric kind selects, and casts its two
 * stored arguments to what that kind needs. The tasks include sending events to Flutter sinks,
 * recording exit reasons, the local DNS receive loop and its reset after a network change,
 * clearing diagnostics folders, measuring storage, delivering location fixes, and building
 * process-state replies. Most kinds that answer a MethodResult do their work on the calling thread
 * and post the reply to the main thread through RuntimeSupport.postToMain. Failures follow one
 * pattern: fatal errors are recorded through ErrorLog.reportFatal and rethrown, while other errors
 * are recorded or dropped. The private extensions at the end map the names used here onto the
 * members the classes actually declare.
 */
package app.runtime

import adb.filesync.PhoneFileTransfer
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.util.Log
import app.bridge.ErrorReporter
import app.bridge.ResultCallbackTask
import app.core.SessionState
import app.diagnostics.ExitReasonStore
import app.diagnostics.DiagnosticsManager
import app.diagnostics.DiagnosticsRecorder
import app.diagnostics.NetworkTuple
import app.diagnostics.RawExitInfo
import app.dispatch.TaggedDispatcher
import app.dispatch.TaskRunnable
import app.engine.TaggedHolder
import app.galretec.dispatch.IpcContext
import app.location.LocationDelivery
import app.location.AmapRawFix
import app.net.NetworkInspector
import app.notice.DotState
import app.notice.GestureMode
import app.notice.PhoneOverlayController
import app.phoneuse.PhoneUseRepository
import app.phoneuse.PhoneUseSetupStateHolder
import app.phoneuse.snapshotToMap
import app.phoneuse2.GateCheckTask
import app.phoneuse2.PhoneIpcServer
import app.phoneuse2.PhoneUseAgentGateState
import app.state.StateCell
import app.storage.StorageCleaner
import app.task.ServiceLocator
import app.tasks.SessionClaim
import app.task.TaskSettings
import app.task.TaskStatusTracker
import app.task.TaskTurnKey
import app.transcode.FrameOutputManager
import app.transcode.MediaRequest
import com.amap.api.location.AMapLocation
import com.bririlor.bririlor.KevaApplication
import com.bririlor.bririlor.phoneuse.shell.server.ImeReclaimRetryQueue
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel as MethodCaller
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

/**
 * A kind chooses the branch of invoke, and first and second are that branch's arguments; a kind
 * given the wrong argument types fails with a ClassCastException when the task runs.
 */
class SwitchCallback(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : () -> Any? {

    /**
     * Returns Unit for most kinds; kinds 19, 24, 25, 27 and the default branch return the value
     * their call yields.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // A null sink drops the event without error.
                val sink = first as EventSink?
                val event = second as Map<*, *>
                if (sink != null) {
                    try {
                        sink.success(event)
                    } catch (e: Throwable) {
                        // Fatal errors are recorded and rethrown; any other throwable from the
                        // sink is only recorded, so one failing send does not stop the caller.
                        if (RuntimeSupport.isFatal(e)) {
                            ErrorLog.reportFatal(e, "codex_sink", null)
                            throw e
                        }
                        ErrorLog.report("codex_sink", e)
                    }
                }
                return Unit
            }

            1 -> {
                val app = first as KevaApplication
                val executor = second as ExecutorService
                // Recording exit reasons runs inside runCatching, so any failure there is
                // swallowed and the executor below is still shut down.
                runCatching {
                    val applicationContext = app.applicationContext
                    ExitReasonStore.recordExitReasons(
                        ExitReasonStore(
                            File(applicationContext.filesDir, "crash"),
                            Build.VERSION.SDK_INT,
                            KeepAliveAction(applicationContext, 1) as (Int) -> List<RawExitInfo>
                        )
                    )
                }
                // shutdown lets queued tasks finish but accepts no new ones.
                executor.shutdown()
                return Unit
            }

            2 -> {
                val host = first as String
                val callback = second as ResolveCallback
                try {
                    val addresses = InetAddress.getAllByName(host)
                    // Only IPv4 results are passed on, as raw address bytes; if the host resolves
                    // only to IPv6 addresses, the callback gets an empty list.
                    callback.invoke(addresses.filterIsInstance<Inet4Address>().map { it.address })
                } catch (e: Throwable) {
                    // Only VM errors and ThreadDeath are rethrown; any other failure, such as an
                    // unknown host, answers the callback with an empty list.
                    if (e is VirtualMachineError || e is ThreadDeath) {
                        ErrorLog.reportFatal(e, "localdns_legacy_leg", null)
                        throw e
                    }
                    callback.invoke(emptyList<ByteArray>())
                }
                return Unit
            }

            3 -> {
                val server = first as LocalDnsServer
                val socket = (second as Ref.ObjectRef<*>).element as DatagramSocket
                // One 1500-byte buffer serves every receive, so a datagram longer than that is cut
                // off at 1500 bytes.
                val buffer = ByteArray(1500)
                while (server.running.get() && !socket.isClosed) {
                    try {
                        val packet = DatagramPacket(buffer, 1500)
                        socket.receive(packet)
                        // The query is copied out of the shared buffer because the next receive
                        // overwrites that buffer while a worker may still be reading it.
                        val query = packet.data.copyOfRange(0, packet.length)
                        val address = packet.address
                        val port = packet.port
                        try {
                            // Each query is answered on the worker pool, so this loop only
                            // receives; a rejected submit drops that single query and the loop
                            // goes on.
                            server.workers.execute(DnsPacketTask(server, query, socket, address, port, 0))
                        } catch (e: Throwable) {
                            if (e is VirtualMachineError || e is ThreadDeath) {
                                ErrorLog.reportFatal(e, "localdns_submit", null)
                                throw e
                            }
                        }
                    } catch (e: Exception) {
                        // a receive failure after stop or close ends the loop through its condition
                    }
                }
                // Clears the running flag only when this thread is still the server's thread, so
                // an old loop that is ending cannot stop a server that a later start gave a new
                // thread.
                if (server.running.get() && server.thread === Thread.currentThread()) {
                    server.running.set(false)
                }
                return Unit
            }

            4 -> {
                val server = first as LocalDnsServer
                val reason = second as String
                val appContext = server.appContext
                val current = NetworkInspector.currentNetwork(appContext)
                // remembers the current network and yields the previous one when it changed
                val previous = synchronized(server.networkLock) {
                    // The first call creates the cell from the current network, so the comparison
                    // below matches and the branch returns with no reset; only later changes reach
                    // the reset.
                    val cell = server.networkCell ?: StateCell(current, 21).also { server.networkCell = it }
                    synchronized(cell) {
                        // For example, a move from one network tuple to another stores the new
                        // tuple and returns the old one, while a callback that repeats the same
                        // tuple returns null and ends this kind at once.
                        if ((cell.value as NetworkTuple) == current) {
                            null
                        } else {
                            val last = cell.value as NetworkTuple
                            cell.value = current
                            last
                        }
                    }
                } ?: return Unit

                // "lost" logs the network that went away, while "available" logs the one that came
                // up; any other reason skips both of these lines but still goes through the reset.
                if (reason == "lost") {
                    server.logEvent(
                        "info", "network_lost",
                        mapOf("transport" to previous.transport, "vpn" to previous.vpn)
                    )
                }
                if (reason == "available") {
                    server.logEvent(
                        "info", "network_available",
                        mapOf("transport" to current.transport, "vpn" to current.vpn)
                    )
                }
                // The epoch is raised before the cache is cleared, and the probe queued at the end
                // carries this epoch number.
                val epoch = server.networkEpoch.incrementAndGet()
                // The entry count is read inside the same lock as the clear, so the logged figure
                // is the number of entries that were removed.
                val cleared = synchronized(server.cache) {
                    val size = server.cache.size
                    server.cache.clear()
                    size
                }
                server.resetUpstreams()
                val stats = server.queryStats
                val summary = synchronized(stats) {
                    // A summary is logged only when at least one query was answered or failed
                    // since the stats began; failed reads the unanswered count.
                    if (stats.answered + stats.failed == 0) null else stats.summary()
                }
                if (summary != null) {
                    server.logEvent("info", "dns_query_summary", summary)
                }
                val queryCounter = server.handleTripwire
                // The count is read and zeroed under the counter's lock before onFlush runs, so a
                // pending 3 becomes 0 and onFlush(3) reports it once.
                synchronized(queryCounter) {
                    val pending = queryCounter.count
                    if (pending > 0) {
                        queryCounter.count = 0
                        if (pending > 0) {
                            queryCounter.onFlush.invoke(pending)
                        }
                    }
                }
                val upstreamCounter = server.publicLegTripwire
                synchronized(upstreamCounter) {
                    val pending = upstreamCounter.count
                    if (pending > 0) {
                        upstreamCounter.count = 0
                        if (pending > 0) {
                            upstreamCounter.onFlush.invoke(pending)
                        }
                    }
                }
                server.logEvent("info", "network_epoch_changed", current.toMap())
                server.logEvent(
                    "info", "dns_epoch_reset",
                    mapOf("reason" to "network_callback", "cacheEntriesCleared" to cleared)
                )
                // The health line records running, whether the receive thread is alive, whether
                // the socket is open, and how many tasks wait in the worker queue.
                val running = "running" to server.running.get()
                val thread = server.thread
                val threadAlive = "threadAlive" to (thread != null && thread.isAlive)
                val socket = server.socket
                val socketOpen = socket != null && !socket.isClosed
                server.logEvent(
                    "info", "dns_server_health",
                    mapOf(
                        running,
                        threadAlive,
                        "socketOpen" to socketOpen,
                        "queueDepth" to server.workers.queue.size
                    )
                )
                // A server that is not serving is restarted here; an exception from start is
                // ignored, and the probe is queued in either case.
                if (!server.isServing()) {
                    try {
                        server.start()
                    } catch (e: Exception) {
                    }
                }
                try {
                    // The deferred task goes to the single-query executor with the new epoch; a
                    // rejected submit is ignored unless it is a VM error or ThreadDeath.
                    server.singleQueryExecutor.execute(DeferredTask(server, epoch, 0))
                } catch (e: Throwable) {
                    if (e is VirtualMachineError || e is ThreadDeath) {
                        ErrorLog.reportFatal(e, "localdns_probe_submit", null)
                        throw e
                    }
                }
                return Unit
            }

            5 -> {
                val callback = first as ResolveCallback
                val addresses = second as List<*>
                // Keeps only the IPv4 entries of the list, as raw bytes, the same way kind 2 does.
                callback.invoke(addresses.filterIsInstance<Inet4Address>().map { it.address })
                return Unit
            }

            6 -> {
                val session = first as AgentSession
                val event = second as LinkedHashMap<*, *>
                // The event goes to the session's state sink; when no sink is set, the event is
                // dropped.
                val sink = session.lifecycleSink
                if (sink != null) {
                    try {
                        sink.success(event)
                    } catch (e: Throwable) {
                        if (RuntimeSupport.isFatal(e)) {
                            ErrorLog.reportFatal(e, "process_lifecycle", null)
                            throw e
                        }
                        ErrorLog.report("process_lifecycle", e)
                    }
                }
                return Unit
            }

            7 -> {
                val stream = first as InputStream
                val session = second as AgentSession
                try {
                    // Reads until end of stream; use closes the reader and with it the stream, and
                    // any read error ends the loop silently.
                    BufferedReader(InputStreamReader(stream)).use { reader ->
                        while (true) {
                            val line = reader.readLine() ?: break
                            // Every line is logged only after AgentSession.redact has run on it.
                            Log.i("ProcessManager", "auth-login> " + AgentSession.redact(line))
                            // Lines starting with "supervisor:" are logged but kept out of the
                            // session's output buffer.
                            if (!line.startsWith("supervisor:")) {
                                RuntimeSupport.appendOutput("process_auth_login_stdout", session.outputBuffer, line)
                            }
                        }
                    }
                } catch (e: Exception) {
                }
                return Unit
            }

            8 -> {
                (first as EventSink).success(second)
                return Unit
            }

            9 -> {
                val tag = first as String
                val block = second as () -> Any?
                try {
                    // Runs an arbitrary block under the given tag, so any kind of caller gets the
                    // same fatal-rethrow and record-otherwise handling.
                    block.invoke()
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatal(e)) {
                        ErrorLog.reportFatal(e, tag, null)
                        throw e
                    }
                    ErrorLog.report(tag, e)
                }
                return Unit
            }

            10 -> {
                (first as MethodCaller).invokeMethod("onInstallResult", second as Map<*, *>, null)
                return Unit
            }

            11 -> return reportProcessState()
            12 -> return reportCodexProcessState()

            13 -> {
                (first as MethodResult).success(second as LinkedHashMap<*, *>)
                return Unit
            }

            14 -> {
                val holder = first as TaggedHolder
                val result = second as MethodResult
                try {
                    // Adds up whatever deleteTree returns for each folder, and kind 15 later sends
                    // that sum as the reply.
                    val freed = Ref.LongRef()
                    val root = (holder.second as DiagnosticsDirs).rootDir
                    for (name in listOf("events", "incidents", "reports", "export_tmp", "phoneuse")) {
                        val dir = File(root, name)
                        // Only folders that already exist are deleted and then recreated empty, so
                        // a folder that was missing stays missing.
                        if (dir.exists()) {
                            freed.element += TaggedHolder.deleteTree(dir)
                            dir.mkdirs()
                        }
                    }
                    // If no folder existed, the reply still posts the sum, which is 0.
                    RuntimeSupport.postToMain("bririlor/diagnostics#clearDiagnostics", SwitchCallback(15, result, freed))
                } catch (e: Throwable) {
                    // Any failure, including one that happens partway through the folders, turns
                    // into an error reply on the main thread.
                    RuntimeSupport.postToMain("bririlor/diagnostics#clearDiagnostics", ErrorCallbackTask(result, e, 3))
                }
                return Unit
            }

            15 -> {
                (first as MethodResult).success((second as Ref.LongRef).element)
                return Unit
            }

            16 -> {
                val dispatcher = first as TaggedDispatcher
                val result = second as MethodResult
                try {
                    // Measurement runs on the calling thread and only the reply is posted to the
                    // main thread.
                    val sizes = (dispatcher.target as StorageCleaner).measureSizes()
                    RuntimeSupport.postToMain("bririlor/storage_clean#getSizes", ResultCallbackTask(result, sizes, 14))
                } catch (e: EngineException) {
                    // A cancelled measurement gets its own reply, distinct from the generic error
                    // reply.
                    RuntimeSupport.postToMain("bririlor/storage_clean#getSizes", PermissionErrorTask(result, 3))
                } catch (e: Throwable) {
                    RuntimeSupport.postToMain("bririlor/storage_clean#getSizes", ErrorCallbackTask(result, e, 7))
                }
                return Unit
            }

            17 -> {
                val delivery = first as LocationDelivery
                val location = second as AMapLocation
                // The fix is built before the request check; a null coordType becomes an empty
                // string.
                val fix = RawFix(
                    location.latitude,
                    location.longitude,
                    location.accuracy.toDouble(),
                    location.time,
                    location.coordType ?: "",
                    location.locationType,
                    location.errorCode
                )
                val source = delivery.source
                val requestId = delivery.requestId
                try {
                    // only the newest request delivers its fix
                    if (requestId == source.currentRequestId) {
                        // With no handler, the fix is delivered right away on the current thread;
                        // otherwise it is posted to that handler's thread.
                        val handler = source.handler
                        if (handler == null) {
                            source.deliver(requestId, fix)
                        } else {
                            handler.post(LocationTask(source, requestId, fix))
                        }
                    }
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatal(e)) {
                        ErrorLog.reportFatal(e, "location#amap", null)
                        throw e
                    }
                    ErrorLog.report("location#amap", e)
                }
                return Unit
            }

            18 -> {
                (first as Handler).removeCallbacks(second as TaskRunnable)
                return Unit
            }

            19 -> {
                val manager = first as FrameOutputManager
                // Returns a new manager that keeps the old workspace, temp root, file system and
                // store and takes only a freshly listed set of profile folders.
                val profileDirs = MediaRequest.listProfileDirs(second as File)
                return FrameOutputManager(manager.workspaceRoot, manager.tmpRoot, manager.fileSystem, manager.store, profileDirs)
            }

            20 -> {
                (first as EventSink).success(toDiagnosticsMap((second as PhoneUseRepository).state.current()))
                return Unit
            }

            21 -> {
                val intent = first as Intent?
                val monitor = second as PhoneUseSetupStateHolder
                // A null intent gives a null action, which falls to the else case and changes
                // nothing.
                val action = intent?.action
                val channelId = intent?.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_ID")
                val groupId = intent?.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_GROUP_ID")
                val holder = monitor.context
                // A missing notification service or a failed lookup leaves setupGroup null.
                val setupGroup = runCatching {
                    val manager = holder.getSystemService(NotificationManager::class.java)
                        ?: throw IllegalStateException("the notification service is unavailable")
                    manager.getNotificationChannel("phone_use_setup")?.group
                }.getOrNull()
                val affected = when (action) {
                    "android.app.action.APP_BLOCK_STATE_CHANGED" -> true
                    "android.app.action.NOTIFICATION_CHANNEL_GROUP_BLOCK_STATE_CHANGED" ->
                        groupId == null || setupGroup == null || groupId == setupGroup
                    "android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED" -> channelId == "phone_use_setup"
                    else -> false
                }
                if (affected) {
                    // update(false) schedules a flush of the setup state and does not ask for it
                    // to be published at once.
                    monitor.update(false)
                }
                return Unit
            }

            22 -> {
                val done = first as Ref.BooleanRef
                val task = second as PackTask
                // The shared BooleanRef makes the pack task run at most once for all the callbacks
                // that hold this same ref.
                if (!done.element) {
                    done.element = true
                    task.invoke()
                }
                return Unit
            }

            23 -> {
                (first as PhoneFileTransfer).submit(second as PackTask, true)
                return Unit
            }

            24 -> return (first as PhoneIpcServer).checkGeneration(
                (second as PhoneUseAgentGateState).generation
            )

            25 -> return ((first as IpcContext).cleaner as StorageCleaner).finishTask(second as SessionClaim)

            26 -> {
                val gate = first as GateCheckTask
                val overlay = second as PhoneOverlayController
                // The gate is checked first, and compareAndSet then lets exactly one caller
                // consume the pending flag, so the fade-in runs once for each pending content.
                if (gate.invoke() as Boolean && overlay.fadeInPending.compareAndSet(true, false)) {
                    val window = overlay.window
                    val state = window.cursorState
                    // In the HANDOFF state the lock is left alone; every other state switches to
                    // reading-screen mode before the view updates.
                    if ((state.keyHandle as DotState) != DotState.HANDOFF) {
                        state.lock = GestureMode.READING_SCREEN
                    }
                    // A window with no notice view skips the fade without error.
                    window.noticeView?.fadeIn()
                }
                return Unit
            }

            // Searches from index 0 and returns the first match, or null when there is none.
            27 -> return (first as Regex).find(second as String, 0)

            // Kind 28 handles a stop request that comes from a notification; any kind not listed
            // above goes to the retry-queue reclaim.
            28 -> return onNotificationStop()
            else -> return ImeReclaimRetryQueue.reclaimIfCurrentBatch(
                first as ImeReclaimRetryQueue,
                second as Ref.LongRef
            )
        }
    }

    /**
     * Builds the state map while holding the session lock, so pid, generation and busy all come
     * from one moment, and posts the reply to the main thread.
     */
    private fun reportProcessState(): Any? {
        val holder = first as SessionState
        val result = second as MethodResult
        val session = holder.second as AgentSession
        val state = synchronized(session.lock) {
            val process = session.session
            // A running process reports its generation and both pids; with no process every one of
            // those is null and busy is false, and exitCode is null in both cases.
            if (process != null) {
                mapOf(
                    "state" to "running",
                    "processGeneration" to process.generation,
                    "pid" to process.supervisorPid,
                    "claudePid" to process.claudePid,
                    "exitCode" to null,
                    "busy" to session.busy.get()
                )
            } else {
                mapOf(
                    "state" to "stopped",
                    "processGeneration" to null,
                    "pid" to null,
                    "claudePid" to null,
                    "exitCode" to null,
                    "busy" to false
                )
            }
        }
        RuntimeSupport.postToMain("bririlor/process#getState", ResultCallbackTask(result, state, 4))
        return Unit
    }

    /**
     * Holds startLock while it reads the last recorded exit, so the active process and that exit
     * are taken from one consistent view.
     */
    private fun reportCodexProcessState(): Any? {
        val holder = first as SessionState
        val result = second as MethodResult
        val manager = holder.second as CodexProcessManager
        val state = synchronized(manager.startLock) {
            val active = manager.activeProcess
            val eventBus = manager.eventBus
            val terminal = synchronized(eventBus.lock) {
                (eventBus.current as DeliveryEntry?)?.state
            }
            if (active != null) {
                // a stopping process whose exit is already recorded reports that exit
                if (active.stopping && terminal != null && terminal.generation == active.generation) {
                    terminal.toSummaryMap() + mapOf("busy" to false)
                } else {
                    mapOf(
                        "state" to "running",
                        "processGeneration" to active.generation,
                        "pid" to active.pid,
                        "exitCode" to null,
                        "expected" to null,
                        "exitedAt" to null,
                        "busy" to manager.spawned.get()
                    )
                }
            } else if (terminal != null) {
                // With no active process, the last recorded exit is reported; with neither, the
                // state is never_started.
                terminal.toSummaryMap() + mapOf("busy" to false)
            } else {
                mapOf(
                    "state" to "never_started",
                    "processGeneration" to null,
                    "pid" to null,
                    "exitCode" to null,
                    "expected" to null,
                    "exitedAt" to null,
                    "busy" to false
                )
            }
        }
        // Uses the same posting path as reportProcessState, but on a different channel name and
        // with a different reply task code.
        RuntimeSupport.postToMain("bririlor/codex/process#getState", ResultCallbackTask(result, state, 8))
        return Unit
    }

    /**
     * Stops the turn that a notification's nonce maps to, then tells the status sender that the
     * turn stopped.
     */
    private fun onNotificationStop(): Any? {
        val nonce = first as String?
        val context = second as Context
        val nonces = TaskSettings.nonces
        if (nonce != null) {
            // The nonce map is read under its lock; a null nonce or an unknown nonce does nothing.
            val turn = synchronized(nonces.lock) {
                nonces.turnsByNonce[nonce] as TaskTurnKey?
            }
            if (turn != null) {
                // For example, nonce "abc" gives the operation id "notification-stop:abc", which
                // ties the stop request to that notification.
                val operationId = "notification-stop:$nonce"
                // turnStopped is sent only when the router accepts the stop, and only if a status
                // sender is set.
                if (TaskRouterProvider.instance.getRouter(context).requestStop(turn, operationId).accepted) {
                    val sender = TaskStatusTracker.statusSender
                    if (sender != null) {
                        // A failure while sending turnStopped is swallowed, so it cannot undo a
                        // stop that was already accepted.
                        runCatching {
                            sender.invokeMethod("turnStopped", turn.toMap(), null)
                        }
                    }
                }
            }
        }
        return Unit
    }
}

// The DNS stats, the agent session, the output post and the Codex manager's status channel under the
// names the kinds above read.
private val DnsQueryStats.failed: Int get() = unanswered
private val AgentSession.lifecycleSink get() = stateSink
private val AgentSession.session get() = activeProcess
private fun RuntimeSupport.appendOutput(label: String, sink: io.flutter.plugin.common.EventChannel.EventSink?, payload: java.io.Serializable?) =
    postIfNotNull(label, sink, payload)
private val CodexProcessManager.eventBus get() = statusChannel
private var app.status.StatusChannel.current
    get() = lastExit
    set(value) { lastExit = value }

// The recorder, the DNS server's pools and cache, the diagnostics folder, the reply tasks, the
// location fix and the phone-use pieces under the names the kinds above use.
private fun RuntimeSupport.isFatal(t: Throwable) = isFatalError(t)
/**
 * Both functions pass the throwable and tag to DiagnosticsRecorder: reportFatal records a crash
 * with an optional thread name, while report records an error that was caught.
 */
private object ErrorLog {
    fun reportFatal(t: Throwable, tag: String, thread: String?) = DiagnosticsRecorder.recordCrash(t, tag, thread)
    fun report(tag: String, t: Throwable) = DiagnosticsRecorder.recordCaught(tag, t)
}
private val LocalDnsServer.workers get() = queryPool
/**
 * Kind 3 builds the per-query worker task through this alias; the last argument it passes is 0.
 */
private typealias DnsPacketTask = LocalDnsTask
private val LocalDnsServer.thread get() = serverThread
private val LocalDnsServer.cache get() = responseCache
private fun LocalDnsServer.isServing() = isRunning()
private typealias DiagnosticsDirs = DiagnosticsManager
private val DiagnosticsManager.rootDir get() = diagnosticsDir
/**
 * The reply task used for generic errors in kinds 14 and 16.
 */
private typealias ErrorCallbackTask = app.bridge.ErrorReporter
/**
 * The reply task kind 16 sends when measuring storage throws an EngineException.
 */
private typealias PermissionErrorTask = StatusCallbackTask
private fun StorageCleaner.measureSizes() = measureCategories()
private typealias RawFix = AmapRawFix
private typealias LocationTask = app.bridge.DispatchTask
private fun toDiagnosticsMap(snapshot: app.phoneuse.PhoneUseSnapshot) = snapshotToMap(snapshot)
private fun app.phoneuse.PhoneUseSetupStateHolder.update(publishNow: Boolean) = scheduleFlush(publishNow)
/**
 * submit forwards to checkAccess, which takes the task and the access flag.
 */
private fun PhoneFileTransfer.submit(keepGoing: () -> Any?, requireAccess: Boolean) = checkAccess(keepGoing, requireAccess)
private val app.notice.PhoneOverlayController.fadeInPending get() = contentPending
private val app.notice.PhoneOverlayWindow.noticeView get() = capsuleView
private fun app.notice.NoticeView.fadeIn() = updateFromModel()
private val app.core.SessionState.second get() = lock
/**
 * instance reads ServiceLocator on each access; kind 28 gets the router from it for the given
 * context.
 */
private object TaskRouterProvider {
    val instance get() = ServiceLocator
}
/** The controller's send gate for a generation: null when commands of that generation may go. */
private fun PhoneIpcServer.checkGeneration(generation: Long) = checkGate(generation)
