package app.transcode

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Build
import android.system.Os
import android.util.Log
import app.engine.TaggedHolder
import app.runtime.DigestSpec
import app.runtime.DispatchTask
import app.runtime.TaskInvoker
import app.diagnostics.JsonParser
import app.collections.ActionFunction
import app.support.HashUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** watchJob's answer: whether the caller was attached to the job. */
private val DigestSpec.attached: Boolean get() = isMandatory

/** watchJob's answer: the job id when the job runs with a different request. */
private val DigestSpec.conflict: String? get() = sha256

/**
 * JSON request server for [JobManager]: binds a local socket at
 * `ipc/media-v1.sock` and answers encode, frame and control requests.
 *
 * Lifecycle:
 * - [start] runs once per bind; creates the dir (mode 0700), binds the socket (mode 0600).
 *   A leftover socket file is unlinked only if nothing answers a connect on it.
 * - An accept failure stops the listener and clears [started], so the next [start] rebinds.
 */
internal class MediaIpcServer(
    private val baseDir: File,
    private val registry: JobManager,
    outputManager: FrameOutputManager,
    private val frameOutputManager: () -> FrameOutputManager,
    private val socketBinder: (File) -> SocketPair,
    private val resourceLookup: (String) -> AutoCloseable?,
    private val fileOps: FileOps,
) {
    private var serverSocket: LocalServerSocket? = null
    val started = AtomicBoolean(false)
    val activeConnections = AtomicInteger(0)
    val connections = ConcurrentHashMap<Long, SocketConnection>()
    val connectionIds = AtomicLong(0L)

    companion object {
        /** Reads the first request line of a connection. */
        private val reader = LineReader()

        /** Event lines dropped because a client's send queue was full. */
        val idCounter = AtomicLong(0L)

        /** Upper bound on how long a connection waits for its job to finish. */
        private const val SESSION_WAIT_CAP_MS = 30 * 60_000

        // Every reply path builds its SetupState here, writing to the connection's output. opHint
        // chooses the op reported in error replies.
        private fun newSetup(eventSink: SocketConnection, opHint: ContentType): SetupState =
            SetupState(eventSink.output, opHint, ActionFunction(eventSink, 6))

        /**
         * Wire value for a persisted job state. Unknown strings collapse to FAILED.
         */
        private fun jobStateOf(p: JsonObject): JobState =
            JobState.entries.firstOrNull { it.wireName == p.getString("state") } ?: JobState.FAILED

        /** Polls until [setup] has answered the client or the wait cap runs out. */
        @Throws(InterruptedException::class)
        private fun awaitCompletion(setup: SetupState) {
            // The deadline uses wall-clock time. At 20 ms per sleep, the full cap is about 90,000
            // polls.
            val deadline = System.currentTimeMillis() + SESSION_WAIT_CAP_MS
            while (!setup.finished.get() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20L)
            }
        }
    }

    /**
     * This must name the same path that start builds locally: start probes and deletes through its
     * local, but binds and chmods through this property.
     */
    val socketFile: File
        get() = File(File(baseDir, "ipc"), "media-v1.sock")

    /**
     * Per-accept handler. Each connection carries exactly one request line;
     * encode requests may continue with frame data on the same stream.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun handleConnection(eventSink: SocketConnection) {
        // End of stream before a line ends the connection with no reply. A read failure is only
        // logged by class name.
        val rawJson = try {
            LineReader.readLine(eventSink.input)
        } catch (e: EncodeException) {
            Log.w("KevaMediaIpc", "first request read failed: ${EncodeException::class.java.simpleName}")
            return
        } ?: return
        // The request is framed: frame/control streams may idle, so drop any read deadline.
        runCatching { eventSink.socket.soTimeout = 0 }
        val request = try {
            RequestCodec.parseRequest(rawJson)
        } catch (e: EncodeException) {
            // Answer in the op the client asked for when the line is at least valid JSON.
            val opHint = runCatching {
                val parser = JsonParser(rawJson, 1)
                val value = parser.readValue(0)
                parser.skipSpaces()
                // A line such as {"op":"x"} followed by extra text gives no hint. Any parse
                // failure, or a missing or unknown op, falls back to ENCODE.
                if (!parser.end) {
                    throw ProcessingException("trailing content after JSON value at offset ${parser.i}")
                }
                (value as? JsonObject)?.getString("op")?.let { ContentType.findByName(it) }
            }.getOrNull()
            // The jobId is empty because no request could be parsed to supply one.
            newSetup(eventSink, opHint ?: ContentType.ENCODE).fail("", e)
            return
        }
        when (request) {
            is EncodeRequest -> {
                handleEncodeV1(
                    eventSink = eventSink,
                    request = request.request,
                )
            }
            is FramesRequest -> {
                handleFrameJob(
                    eventSink = eventSink,
                    request = request.request,
                )
            }
            is ControlRequest -> {
                handleControlV1(
                    eventSink = eventSink,
                    request = request.request,
                )
            }
            // parseRequest returns only the three wrappers above.
            else -> Unit
        }
    }

    private fun handleControlV1(
        eventSink: SocketConnection,
        request: MediaRequest,
    ) {
        val outputFormat = request.outputFormat()
        val setup = newSetup(eventSink, outputFormat)
        when (request) {
            is InfoJob -> {
                val info = CodecProbe.findAvcEncoder()
                // busy is true only when the active job's codec owner has a non-null jobId, read
                // under registry.lock.
                val busy = synchronized(registry.lock) {
                    registry.activeJob?.codecOwner?.jobId() != null
                }
                val result = JsonObject()
                result.put("protocolVersion", jsonValueOf(1))
                result.put("busy", jsonValueOf(busy))
                val encoder = JsonObject()
                encoder.put("encoderName", jsonValueOf(info.name))
                encoder.put("hardware", jsonValueOf(info.hardware))
                encoder.put("mimeType", jsonValueOf("video/avc"))
                // Unknown limits are sent as JSON null rather than left out.
                encoder.put("maxWidth", jsonValueOf(info.supportedWidthsHigh ?: JsonNull))
                encoder.put("maxHeight", jsonValueOf(info.supportedHeightsHigh ?: JsonNull))
                encoder.put("minBitrateBps", jsonValueOf(info.bitrateLow ?: JsonNull))
                encoder.put("maxBitrateBps", jsonValueOf(info.bitrateHigh ?: JsonNull))
                encoder.put("colorFormats", jsonValueOf(info.colorFormats))
                val profiles = info.profiles.map {
                    // Profile values without a name are sent as "profile-<n>"; for example, 4
                    // becomes "profile-4".
                    when (val profile = it.toInt()) {
                        1 -> "baseline"
                        2 -> "main"
                        8 -> "high"
                        16 -> "high10"
                        32 -> "high422"
                        64 -> "high444"
                        65536 -> "constrained-baseline"
                        else -> "profile-$profile"
                    }
                }
                encoder.put("profiles", jsonValueOf(profiles))
                encoder.put("levels", jsonValueOf(info.levels))
                encoder.put("supportsSurfaceInput", jsonValueOf(info.supportsSurfaceInput))
                // B-frame control is advertised from API level 29 on.
                encoder.put("supportsBFrameControl", jsonValueOf(Build.VERSION.SDK_INT >= 29))
                encoder.put("supportsColorRangeRequest", jsonValueOf(true))
                // BT.709 color metadata is not advertised for AVC.
                encoder.put("supportsBt709", jsonValueOf(false))
                encoder.put("supportsVbr", jsonValueOf(info.vbrSupported))
                encoder.put("supportsCbr", jsonValueOf(info.cbrSupported))
                encoder.put("supportsCq", jsonValueOf(info.cqSupported))
                result.put("encoder", encoder)
                // Info always answers SUCCEEDED with whatever jobId the request carried.
                setup.complete(request.jobId, JobState.SUCCEEDED, result, null)
            }
            is StatusJob -> {
                val status = registry.getJobStatus(request.jobId)
                if (status == null) {
                    setup.fail(request.jobId, EncodeException(ErrorCode.NO_SUCH_JOB, "no such job: ${request.jobId}"))
                    return
                }
                // A state string this build does not know is reported as FAILED.
                val state = jobStateOf(status)
                val builder = JsonObject()
                builder.put("jobId", jsonValueOf(status.getString("jobId")))
                builder.put("state", jsonValueOf(state.wireName))
                builder.put("op", jsonValueOf(status.getString("op")))
                // live defaults to false when it is missing. The other optional fields are copied
                // only when present.
                builder.put("live", status.get("live") ?: JsonBoolean(false))
                status.get("queuePosition")?.let { builder.put("queuePosition", it) }
                status.get("result")?.let { builder.put("result", it) }
                status.get("outputPath")?.let { builder.put("outputPath", it) }
                status.get("outputDir")?.let { builder.put("outputDir", it) }
                status.get("outputPublished")?.let {
                    builder.put("outputPublished", it)
                }
                status.get("error")?.let { builder.put("error", it) }
                setup.complete(request.jobId, state, builder, null)
            }
            is CancelJob -> {
                val jobId = request.jobId
                // A queued job is dequeued and cancelled at once; the active job is asked to stop.
                val (active, dequeued, pendingResource) = synchronized(registry.lock) {
                    val current = registry.activeJob
                    if (current == null || current.codecOwner.jobId() != jobId) {
                        val queued = registry.queue.firstOrNull { it.codecOwner.jobId() == jobId }
                        if (queued != null) {
                            registry.queue.remove(queued)
                            queued.jobState.set(JobState.CANCELLED)
                            queued.cancelRequested.set(true)
                            val resource = registry.pendingResources.remove(jobId)
                            val snapshot = JobManager.snapshotOf(queued)
                            queued.snapshot = snapshot
                            registry.snapshots[jobId] = snapshot
                            Triple(queued, queued, resource)
                        } else {
                            Triple(null, null, null)
                        }
                    } else {
                        Triple(current, null, null)
                    }
                }
                // The pending resource is closed outside registry.lock.
                runCatching { (pendingResource as AutoCloseable?)?.close() }
                val accepted = if (dequeued != null) {
                    var snapshot = dequeued.snapshot
                    // The snapshot was set under the lock above, so this only recomputes it if it
                    // has since been cleared. putIfAbsent keeps an entry that is already stored.
                    if (snapshot == null) {
                        snapshot = JobManager.snapshotOf(dequeued)
                        dequeued.snapshot = snapshot
                        synchronized(registry.lock) {
                            registry.snapshots.putIfAbsent(dequeued.codecOwner.jobId(), snapshot)
                        }
                    }
                    val snapshotJson = snapshot.json
                    try {
                        // A failed save is swallowed so publishing still runs. The finally block
                        // releases the job and closes both resources even if publishing throws.
                        runCatching {
                            registry.store.save(
                                JobRecord(
                                    dequeued.codecOwner.jobId(),
                                    JobState.CANCELLED,
                                    dequeued.codecOwner.op(),
                                    null,
                                    false,
                                    registry.clock(),
                                    snapshotJson?.let { jsonObjectToMap(it) },
                                ),
                            )
                        }
                        JobManager.publishSnapshot(dequeued, snapshot, true)
                    } finally {
                        registry.releaseJob(dequeued)
                        runCatching { dequeued.sourceResource?.close() }
                        runCatching { dequeued.outputResource?.close() }
                    }
                    true
                } else if (active == null || active.terminal) {
                    false
                } else {
                    // There are at most 8 tries. Only a lost race from a state before RUNNING
                    // retries; the RUNNING to CANCELLING attempt is made once and its result is
                    // ignored.
                    for (attempt in 0 until 8) {
                        val current = active.jobState.get()
                        // Ordinals 0 and 1 precede RUNNING (ordinal 2); later states are left alone.
                        if (current.ordinal == 0 || current.ordinal == 1) {
                            if (registry.transition(active, current, JobState.CANCELLING)) break
                        } else {
                            if (current.ordinal == 2) {
                                registry.transition(active, JobState.RUNNING, JobState.CANCELLING)
                            }
                            break
                        }
                    }
                    // With no session yet, the cancel counts as accepted; otherwise the session's
                    // answer is used.
                    active.session?.requestCancel() ?: true
                }
                // Status is read again after the cancel, so the reply shows the new state. A job
                // that is gone by now answers NO_SUCH_JOB even if the cancel was accepted.
                val status = registry.getJobStatus(request.jobId)
                if (status == null) {
                    setup.fail(request.jobId, EncodeException(ErrorCode.NO_SUCH_JOB, "no such job: ${request.jobId}"))
                    return
                }
                val state = jobStateOf(status)
                val data = JsonObject()
                data.put("cancelAccepted", jsonValueOf(accepted))
                data.put("state", jsonValueOf(state.wireName))
                setup.complete(request.jobId, state, data, null)
            }
            // A control request wraps only info, status or cancel.
            else -> Unit
        }
    }

    /**
     * Frame job dispatch: validate the job id and paths, join a running job
     * with the same id, or submit a new one to [JobManager].
     */
    @Throws(InterruptedException::class)
    private fun handleFrameJob(
        eventSink: SocketConnection,
        request: FrameRequest,
    ) {
        val setup = newSetup(eventSink, ContentType.FRAMES)
        // The id is checked before any path or registry call, so a malformed id never reaches
        // FrameOutputManager or JobManager.
        if (!FrameOutputManager.JOB_ID_PATTERN.matches(request.jobId)) {
            setup.fail(
                request.jobId,
                EncodeException(
                    ErrorCode.BAD_REQUEST,
                    "jobId must match ${FrameOutputManager.JOB_ID_PATTERN.pattern}",
                ),
            )
            return
        }

        // Validate paths before claiming a JobManager slot.
        val frameOutputManager = frameOutputManager()
        try {
            // The resolved values are discarded; only a thrown EncodeException matters here.
            frameOutputManager.resolveInputOrMissing(request.inputPath)
            frameOutputManager.resolveOutputDir(request.outDirPath)
        } catch (e: EncodeException) {
            setup.fail(request.jobId, e)
            return
        }

        // Same jobId: join the running job as a watcher, or answer BUSY when
        // the request differs.
        if (registry.hasJob(request.jobId)) {
            try {
                val digest = registry.watchJob(
                    request.jobId,
                    request.toRequestJson(),
                    CompletionCallback(this, setup, 2),
                )
                if (digest.attached) {
                    awaitCompletion(setup)
                    return
                }
                // If the job is neither attached nor in conflict, control falls through and a new
                // job is submitted.
                if (digest.conflict != null) {
                    setup.fail(
                        request.jobId,
                        EncodeException(
                            ErrorCode.BUSY,
                            "job ${request.jobId} is running with a different request",
                        ),
                    )
                    return
                }
            } catch (e: EncodeException) {
                setup.fail(request.jobId, e)
                return
            }
        }

        val resourceOpt = resourceLookup(request.jobId)

        val errBusy = try {
            registry.submitJob(
                TaggedHolder(request, fileOps),
                JobManager.emptyStream,
                resourceOpt,
                BusyChecker(12),
                null,
                BusyChecker(13),
                CompletionCallback(this, setup, 3),
            )
        } catch (e: EncodeException) {
            setup.fail(request.jobId, e)
            return
        }
        if (errBusy != null) {
            setup.fail(
                request.jobId,
                EncodeException(ErrorCode.BUSY, "job id ${request.jobId} is already in use"),
            )
        } else {
            // This blocks the worker, and so keeps the connection open, until the callback
            // finishes setup or the cap runs out. The socket then closes whatever the job's state.
            awaitCompletion(setup)
        }
    }

    /**
     * Encode dispatch: validate → open the frame source → submit to [JobManager].
     * Frames come from the input file for [Y4mJob], else from the connection itself.
     */
    @Throws(InterruptedException::class)
    private fun handleEncodeV1(
        eventSink: SocketConnection,
        request: MediaRequest,
    ) {
        val setup = newSetup(eventSink, ContentType.ENCODE)
        if (!FrameOutputManager.JOB_ID_PATTERN.matches(request.jobId)) {
            setup.fail(
                request.jobId,
                EncodeException(
                    ErrorCode.BAD_REQUEST,
                    "jobId must match ${FrameOutputManager.JOB_ID_PATTERN.pattern}",
                ),
            )
            return
        }

        // Same jobId: JobManager decides via `watchJob`.
        if (registry.hasJob(request.jobId)) {
            try {
                val digest = registry.watchJob(
                    request.jobId,
                    request.extractRequestToJson(),
                    CompletionCallback(this, setup, 0),
                )
                if (digest.attached) {
                    // Stay on the connection until the watcher has answered the client.
                    awaitCompletion(setup)
                    return
                }
                if (digest.conflict != null) {
                    setup.fail(
                        request.jobId,
                        EncodeException(
                            ErrorCode.BUSY,
                            "job ${request.jobId} is running with a different request",
                        ),
                    )
                    return
                }
            } catch (e: EncodeException) {
                setup.fail(request.jobId, e)
                return
            }
        }

        val encoder = frameOutputManager.invoke()
        val frameSourceStream: BufferedInputStream
        when (request) {
            is Y4mJob -> {
                // Open the input file now so a refused path fails the response immediately.
                try {
                    val open = encoder.openInput(request.inputPath)
                    // The stream is wrapped only when it is not already buffered.
                    val raw = open.second as InputStream
                    frameSourceStream = if (raw is BufferedInputStream) raw else BufferedInputStream(raw)
                } catch (e: EncodeException) {
                    setup.fail(request.jobId, e)
                    return
                }
            }
            else -> frameSourceStream = eventSink.input
        }
        // Pre-flight output resolve, so a refusal fails before the job is submitted.
        try {
            encoder.resolveOutputFile(
                request.outputPath(),
                request.overwrite(),
            )
        } catch (pre: EncodeException) {
            setup.fail(request.jobId, pre)
            // The connection stream is never closed here; the worker's finally closes the socket.
            if (frameSourceStream !== eventSink.input) {
                runCatching { frameSourceStream.close() }
            }
            return
        }
        val resource = resourceLookup(request.jobId)
        val concatStream = if (frameSourceStream === eventSink.input) ConnectionAction(this, eventSink) else TaskInvoker(3, this, frameSourceStream)
        val errBusy = try {
            // This is null when frames come from the connection.
            val transferSource = if (frameSourceStream !== eventSink.input) frameSourceStream else null
            val submitSignaling = ConnectionAction(eventSink)
            val callback = CompletionCallback(this, setup, 1)
            val spec = EncodeJobSpec(
                request,
                frameSourceStream,
                concatStream,
                registry.fileOps,
                request.extractRequestToJson(),
            )
            registry.submitJob(
                spec,
                frameSourceStream,
                resource,
                concatStream,
                transferSource,
                submitSignaling,
                callback,
            )
        } catch (e: EncodeException) {
            // A stream opened above must not outlive a refused submit.
            if (frameSourceStream !== eventSink.input) {
                runCatching { frameSourceStream.close() }
            }
            setup.fail(request.jobId, e)
            return
        }
        // The file-backed stream is closed before BUSY is reported, as on the exception path.
        if (errBusy != null) {
            if (frameSourceStream !== eventSink.input) {
                runCatching { frameSourceStream.close() }
            }
            setup.fail(
                request.jobId,
                EncodeException(ErrorCode.BUSY, "another job is running: $errBusy"),
            )
        } else {
            awaitCompletion(setup)
        }
    }

    /**
     * Bind the socket and start the accept thread. Does nothing while a
     * listener is already running.
     */
    @Throws(EncodeException::class)
    fun start() {
        // Concurrent callers race here, and the losers return at once without waiting for the
        // bind. started stays true until onAcceptFailure or a failed bind clears it.
        if (!started.compareAndSet(false, true)) {
            return
        }

        val dir = File(baseDir, "ipc")
        // The mkdirs result is ignored, and a chmod failure is only logged, so startup continues
        // with the default mode.
        dir.mkdirs()
        try {
            Os.chmod(dir.absolutePath, 448) // 0700
        } catch (e: Throwable) { HashUtils.logWarning(e, "could not chmod ipc dir: ", "KevaMediaIpc") }

        // This must match socketFile, or the stale-file check and the bind would use different
        // paths.
        val socketFile = File(dir, "media-v1.sock")

        // The `.lock` file is no longer used; remove any leftover one.
        runCatching { File(dir, ".lock").delete() }
        // A leftover socket file is unlinked only when no live listener answers on it.
        if (socketFile.exists()) {
            // A successful connect means another listener owns this path, and deleting the file
            // would cut it off. Any IOException, such as a refused connect, marks the file as
            // stale.
            val served = try {
                LocalSocket(LocalSocket.SOCKET_STREAM).use {
                    it.connect(LocalSocketAddress(socketFile.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
                }
                true
            } catch (e: IOException) {
                false
            }
            // The file is kept when it is served, and the bind below is still attempted.
            if (served) {
                Log.w("KevaMediaIpc", "socket already served by a live listener; not unlinking")
            } else {
                runCatching { socketFile.delete() }
            }
        }

        val bundle = try {
            socketBinder(this.socketFile)
        } catch (e: Throwable) {
            // Roll back so a later start can retry the bind.
            started.set(false)
            // Only the cause's message is kept in the error text.
            throw EncodeException(
                ErrorCode.NOT_READY,
                "could not bind ${this.socketFile.absolutePath}: ${e.message}",
            )
        }
        val server = bundle.serverSocket
        val clientSide = bundle.clientSocket
        // The socket is stored before chmod; a failed chmod leaves it bound with its default mode.
        serverSocket = server
        try { Os.chmod(this.socketFile.absolutePath, 384) /* 0600 */ }
        catch (e: Throwable) { HashUtils.logWarning(e, "could not chmod socket: ", "KevaMediaIpc") }

        // Accept loop (DispatchTask kind 5): each connection gets a writer and a client thread.
        val thread = Thread(DispatchTask(this, server, clientSide, 5), "keva-media-accept")
        thread.isDaemon = true
        thread.start()
        Log.i("KevaMediaIpc", "media IPC listening at ${this.socketFile.absolutePath}")
    }

    /**
     * Accept-failure handler: closes both sockets of the binding and clears
     * [started], so the next [start] binds again.
     */
    fun onAcceptFailure(server: LocalServerSocket, clientSide: LocalSocket, cause: Throwable) {
        // Only the call that flips started from true to false closes the sockets; if started is
        // already false, this returns without closing anything.
        if (!started.compareAndSet(true, false)) return
        runCatching { server.close() }
        runCatching { clientSide.close() }
        Log.w("KevaMediaIpc", "accept failed: ${cause.javaClass.simpleName}; listener stopped, will rebind on the next ensureStarted")
    }
}

typealias EncodeJobSpec = app.core.SessionState
