/*
 * Runs encode jobs one at a time. submitJob either makes a new session the active job and starts
 * it on its own thread, or appends it to a waiting queue of at most four sessions that each keep a
 * heartbeat handle. When runJob ends a session, it derives the terminal state, persists a record
 * through the job store, keeps the terminal event in memory, notifies the session's listeners and
 * promotes the head of the queue. The shared lock guards the registry fields. Status queries and
 * watchJob look at the active job, then the queue, then finished results, and finally the
 * persisted record.
 */
package app.transcode

import app.encoder.FrameResult
import app.galretec.dispatch.InstallRunnable
import app.galretec.dispatch.TaskDispatcher
import app.bridge.ProxyConfigTask
import app.runtime.ResultCallback
import app.runtime.SwitchCallback
import app.runtime.DigestSpec
import kotlin.jvm.internal.Ref
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * job_store persists one JobRecord per job id. encoder_factory is invoked once per runJob and cast
 * to a FrameOutputManager. sink is only reachable through fileOps.
 */
internal class JobManager(
    file: File,
    private val job_store: JobStore,
    private val encoder_factory: SwitchCallback,
    private val sink: FileOps
) {

    /**
     * Guards active_job, waiting_jobs, finished_results and pending_closeables. Listener lists are
     * copied under each session's own monitor in notifyListeners.
     */
    val lock = Any()
    /**
     * The one session holding the encoder. submitJob sets it when the manager is idle, and runJob
     * replaces it with the queue head, or null, when that session ends.
     */
    var active_job: EncodeSession? = null
    /**
     * FIFO of sessions that arrived while a job was active. A session's reported queue position is
     * its index plus one.
     */
    private val waiting_jobs = ArrayDeque<EncodeSession>()
    /** Terminal events of finished jobs, keyed by job id, kept for status queries and watchJob. */
    private val finished_results = LinkedHashMap<String, TerminalEvent>()
    /** Heartbeat handles of queued jobs, keyed by job id. */
    private val pending_closeables = HashMap<String, AutoCloseable>()
    /**
     * Wraps a runnable into a heartbeat through idleMarker. The returned handle is stored in
     * pending_closeables and closed by releaseJobResources.
     */
    private val scheduler: (Runnable) -> AutoCloseable = idleMarker::daemonHeartbeat
    /**
     * Millisecond timestamp written into every JobRecord.
     */
    val clock: () -> Long = { System.currentTimeMillis() }

    // The names MediaIpcServer reads the registry under.
    val activeJob: EncodeSession? get() = active_job
    /**
     * These getters return the live collections themselves, not copies, so a reader must hold lock
     * while iterating or changing them.
     */
    val queue: ArrayDeque<EncodeSession> get() = waiting_jobs
    val pendingResources: HashMap<String, AutoCloseable> get() = pending_closeables
    val snapshots: LinkedHashMap<String, Terminal> get() = finished_results
    val store: JobStore get() = job_store
    val fileOps: FileOps get() = sink
    fun releaseJob(session: EncodeSession) = releaseJobResources(session)
    fun transition(session: EncodeSession, expected: JobState, next: JobState) = transitionState(session, expected, next)

    private fun isTerminalStatus(state: JobState): Boolean = state.isTerminal()

    /** Compare-and-set on the job state that retries while the state still holds [expected]. */
    internal fun transitionState(session: EncodeSession, expected: JobState, next: JobState): Boolean {
        // A failed compare-and-set loops only while the state still equals expected. Any other
        // value ends the call with false and writes nothing. Example: expected QUEUED and next
        // RUNNING, but another thread already set CANCELLING; the identity check fails and the
        // call returns false.
        while (true) {
            if (session.stateRef.compareAndSet(expected, next)) return true
            if (session.stateRef.get() !== expected) return false
        }
    }


    /**
     * Reads active_job and waiting_jobs without taking lock, so the caller must hold it, as
     * submitJob does. Returns the name of the first session, active job first, whose output path
     * equals path.
     */
    internal fun findJobIdByOutputPath(path: String): String? {
        val active = active_job
        if (active != null && active.codecOwner.getOutputPath() == path) {
            return active.codecOwner.getName()
        }
        for (o in waiting_jobs) {
            if (o.codecOwner.getOutputPath() == path) return o.codecOwner.getName()
        }
        return null
    }

    /**
     * In-memory matches are checked under lock, then the store is read outside it. Any persisted
     * record makes the answer true, whatever its state.
     */
    fun hasJob(jobId: String): Boolean {
        synchronized(lock) {
            val active = active_job
            if (active != null && active.codecOwner.getName() == jobId) return true
            if (waiting_jobs.any { it.codecOwner.getName() == jobId }) return true
            if (finished_results.containsKey(jobId)) return true
        }
        val persisted = job_store.readJob(jobId)
        return persisted != null && isTerminalStatus(persisted.state) || job_store.readJob(jobId) != null
    }

    /**
     * isActive false means the encoder never starts, and a non-null error is a failure that
     * occurred before the run. Every outcome ends in a persisted record, a terminal event sent to
     * listeners, and the closing of the session's frame source and output resource.
     */
    fun runJob(session: EncodeSession, isActive: Boolean, error: EncodeException?) {
        val fm = encoder_factory.invoke() as FrameOutputManager
        try {
            var error2: EncodeException?
            var frameResult: FrameResult?
            try {
                // For an enabled session, completion must return exactly true. False or null means
                // input ended early, so the encoder is skipped and a DISCONNECTED error is
                // recorded.
                if (isActive && session.codecOwner.isEnabled() && session.completion.invoke() != true) {
                    error2 = EncodeException(ErrorCode.DISCONNECTED, "client disconnected before end of input", emptyMap())
                    frameResult = null
                } else if (isActive) {
                    val job: EncodeJob = session.codecOwner.createJob(fm)
                    // The created job is stored on the session before it runs.
                    session.pendingResult = job
                    if (session.stateRef.get() == JobState.CANCELLING) {
                        job.isFinished()
                    }
                    // The output callback is always bound to this manager and session. The
                    // progress callback is attached only when the job is a FrameExtractor.
                    job.setOutput(ResultCallback(6, this, session))
                    (job as? FrameExtractor)?.progressCallback = StatsCallback(this, session)
                    frameResult = job.run()
                    error2 = error
                } else {
                    frameResult = null
                    error2 = error
                }
            } catch (throwable: Throwable) {
                // Any throwable from creating or running the encoder becomes an EncodeException,
                // and the run counts as having no result.
                error2 = throwable.toMediaException()
                frameResult = null
            }
            // Checks are ordered: the startup error wins, then not-active, then a CANCELLED error
            // code, any other error, a missing result, the cancelled flag and finally the success
            // flag. Example: an active run without error whose result has both cancelled and
            // success set ends CANCELLED, because cancelled is tested first.
            val state = when {
                error != null -> JobState.FAILED
                !isActive -> JobState.CANCELLED
                error2 != null && error2.code == ErrorCode.CANCELLED -> JobState.CANCELLED
                error2 != null -> JobState.FAILED
                frameResult == null -> JobState.FAILED
                frameResult.cancelled -> JobState.CANCELLED
                frameResult.success -> JobState.SUCCEEDED
                else -> JobState.FAILED
            }
            session.stateRef.set(state)
            // True only when a result exists and reports success.
            session.finished = frameResult != null && frameResult.success
            // Follows the same precedence as the state. For a run that produced a result without
            // error, it comes from the payload's "error" object or else the result's error, and
            // may be null.
            val errorJson = if (error != null) error.toJson() else if (!isActive) EncodeException(ErrorCode.CANCELLED, "job cancelled before the encoder started", emptyMap()).toJson() else if (error2 != null) error2.toJson() else frameResult?.payload?.getObject("error") ?: frameResult?.error?.toJson()
            // Without a result payload, a payload is built that marks the output unpublished and
            // carries the error, or JSON null.
            val payload = frameResult?.payload ?: JsonObject().apply { put("outputPublished", false.toJsonValue()); put("error", errorJson ?: JsonNull.INSTANCE) }
            // A failed store write is swallowed, and the terminal event is still kept in memory
            // and delivered. The output path comes from the payload's "outputPath", else
            // "outputDir". Published is true only when "outputPublished" is the JSON boolean true.
            runCatching {
                job_store.writeJob(JobRecord(session.codecOwner.getName(), state, session.codecOwner.getOperation(), payload.getString("outputPath") ?: payload.getString("outputDir"), payload.get("outputPublished") == JsonBoolean(true), clock.invoke(), errorJson?.toPlainMap()))
            }
            val terminalEvent = TerminalEvent(
                session.codecOwner.getName(),
                session.codecOwner.getOperation(),
                state,
                payload,
                errorJson
            )
            // Set on success as well. Later joins through submitJob or watchJob replay this event
            // instead of JobAccepted.
            session.failure = terminalEvent

            var starteJob: EncodeSession? = null
            // Under lock, the result is recorded, and if this session is still the active job, the
            // queue head is promoted. The promoted job is started only after the lock is released.
            synchronized(lock) {
                finished_results[session.codecOwner.getName()] = terminalEvent
                if (active_job === session) {
                    val dowaitingfirst = waiting_jobs.removeFirstOrNull()

                    if (dowaitingfirst == null) {
                        active_job = null
                    } else {
                        active_job = dowaitingfirst
                        starteJob = dowaitingfirst
                    }
                }
            }
            // Listeners that throw are dropped from the session.
            notifyListeners(session, terminalEvent, true)
            starteJob?.let {
                // The promoted job's heartbeat is closed and its closed flag set before it moves
                // from QUEUED to RUNNING.
                releaseJobResources(it)
                startJobThread(it)
            }
        } finally {
            // Runs on every outcome, including a throw from the code above. Close failures are
            // ignored.
            runCatching { session.frameSource?.close() }
            runCatching { session.outputResource?.close() }
        }
    }

    fun startJobThread(session: EncodeSession) {
        val source = session.codecOwner
        // Only a job still in QUEUED is moved to RUNNING, so a job whose state changed in the
        // meantime keeps that state and running starts false.
        val transitioned = session.stateRef.get() == JobState.QUEUED && transitionState(session, JobState.QUEUED, JobState.RUNNING)
        // Mutable holders so the new thread's runnable sees the running flag and any persistence
        // error.
        val running = Ref.BooleanRef()
        running.element = transitioned
        val runningError = Ref.ObjectRef<EncodeException?>()
        if (transitioned) {
            try {
                job_store.writeJob(JobRecord(source.getName(), JobState.RUNNING, source.getOperation(), source.getOutputPath(), false, clock.invoke(), null))
            } catch (e: Throwable) {
                running.element = false
                runningError.element = EncodeException(
                    ErrorCode.INTERNAL,
                    "could not persist the running state for job ${source.getName()}: ${e.message}",
                    emptyMap()
                )
            }
        }
        Thread(InstallRunnable(this, session, running, runningError, 3), "keva-media-job").start()
    }

    /**
     * Lookup order is active job, queue, finished results, then the store read outside lock.
     * Example: the third waiting session has index 2 and reports queuePosition 3 and state
     * "queued", whatever its stateRef holds. Persisted FRAMES jobs report their path as outputDir,
     * and other operations report it as outputPath.
     */
    fun getJobStatus(jobId: String): JsonObject? {
        synchronized(lock) {
            val active = active_job
            if (active != null && active.codecOwner.getName() == jobId) {
                return JsonObject().apply {
                    put("jobId", jobId.toJsonValue())
                    put("state", active.stateRef.get().value.toJsonValue())
                    put("op", active.codecOwner.getOperation().value.toJsonValue())
                    put("live", true.toJsonValue())
                }
            }
            val index = waiting_jobs.indexOfFirst { it.codecOwner.getName() == jobId }
            if (index >= 0) {
                return JsonObject().apply {
                    put("jobId", jobId.toJsonValue())
                    put("state", "queued".toJsonValue())
                    put("op", waiting_jobs[index].codecOwner.getOperation().value.toJsonValue())
                    put("live", true.toJsonValue())
                    put("queuePosition", (index + 1).toJsonValue())
                }
            }
            finished_results[jobId]?.let { return JsonObject().apply {
                put("jobId", jobId.toJsonValue())
                put("state", it.state.value.toJsonValue())
                put("op", it.operation.value.toJsonValue())
                put("live", false.toJsonValue())
                put("result", it.payload)
                it.error?.let { error-> put("error", error) }
            } }
        }
        val persisted = job_store.readJob(jobId) ?: return null
        return JsonObject().apply {
            put("jobId", jobId.toJsonValue())
            put("state", persisted.state.value.toJsonValue())
            put("op", persisted.op.value.toJsonValue())
            put("live", false.toJsonValue())
            if (persisted.op == ContentType.FRAMES) put("outputDir", (persisted.outputPath ?: JsonNull.INSTANCE).toJsonValue())
            else put("outputPath", (persisted.outputPath ?: JsonNull.INSTANCE).toJsonValue())
            put("outputPublished", persisted.outputPublished.toJsonValue())
        }
    }

    /**
     * Marks a job as out of the waiting queue and closes its queue heartbeat, if any.
     */
    fun releaseJobResources(session: EncodeSession) {
        // Set before the handle is removed, so queueHeartbeat and submitJob's handle registration
        // both see the job as gone.
        session.closed.set(true)
        // The handle is removed under lock but closed outside it. A failing close is ignored.
        val timer = synchronized(lock) {
            pending_closeables.remove(session.codecOwner.getName())
        }
        if (timer != null) {
            runCatching { timer.close() }
        }
    }

    /**
     * The queue heartbeat of a waiting job: tells its listeners again that it is queued, with its
     * current 1-based position. A job that has left the queue gets nothing.
     */
    fun queueHeartbeat(session: EncodeSession) {
        // indexOf returns -1 for a session no longer queued, so a position of 0 means it has left.
        // Example: index 1 gives position 2.
        val position = synchronized(lock) { waiting_jobs.indexOf(session) + 1 }
        if (position == 0 || session.closed.get()) return
        notifyListeners(session, JobAccepted(session.codecOwner.getName(), session.codecOwner.getOperation(), JobState.QUEUED, position), true)
    }

    /**
     * Returns null when the listener was attached to a new or existing job. Returns a job id when
     * that id is already running or queued with a different config, or when the job already
     * finished. Throws EncodeException on an output-path clash, a full queue or a store failure.
     * On every path that returns a job id, both handed-in resources are closed, except for a
     * finished job.
     */
    fun submitJob(request: MediaSource, stream: InputStream, pipelineCloseable: AutoCloseable?, pipelineHandle: RequestOp, outputResource: AutoCloseable?, operation: RequestOp, listener: (JobEvent) -> Unit): String? {
        val jobId = request.getName()
        val config = request.getConfig()
        var discardHandle = true
        var queued: Pair<EncodeSession, Int>? = null
        synchronized(lock) {
            val active = active_job
            if (active != null && active.codecOwner.getName() == jobId) {
                // Same id and same config joins the existing session. The new resources are
                // closed, and the listener immediately gets the stored terminal event or
                // JobAccepted.
                return if (active.codecOwner.getConfig() == config) {
                    active.waitingListeners.add(listener)
                    runCatching { pipelineCloseable?.close() }
                    runCatching { outputResource?.close() }
                    active.failure?.let { listener(it) } ?: listener(JobAccepted(jobId, active.codecOwner.getOperation()))
                    null
                } else {
                    runCatching { pipelineCloseable?.close() }
                    runCatching { outputResource?.close() }
                    active.codecOwner.getName()
                }
            }
            val waiting = waiting_jobs.find { it.codecOwner.getName() == jobId }
            if (waiting != null) {
                if (waiting.codecOwner.getConfig() == config) {
                    waiting.waitingListeners.add(listener)
                    runCatching { pipelineCloseable?.close() }
                    runCatching { outputResource?.close() }
                    // The joining listener gets the session's current 1-based queue position.
                    waiting.failure?.let { listener(it) } ?: listener(JobAccepted(jobId, waiting.codecOwner.getOperation(), JobState.QUEUED, waiting_jobs.indexOf(waiting) + 1))
                    return null
                }
                runCatching { pipelineCloseable?.close() }
                runCatching { outputResource?.close() }
                return waiting.codecOwner.getName()
            }
            // The store is consulted only when the job is not among the in-memory finished
            // results.
            val persisted = if (finished_results.containsKey(jobId)) null else job_store.readJob(jobId)
            if (finished_results.containsKey(jobId) || (persisted != null && isTerminalStatus(persisted.state))) {
                // The job already finished: only the pipeline resource is released here.
                runCatching { pipelineCloseable?.close() }
                return jobId
            }
            // Another active or queued job writing to the same output path rejects the request
            // with PATH_REJECTED.
            findJobIdByOutputPath(request.getOutputPath())?.let { pathJobId->
                runCatching { pipelineCloseable?.close() }
                runCatching { outputResource?.close() }
                throw EncodeException(ErrorCode.PATH_REJECTED, "output path is already in use by job $pathJobId: ${request.getOutputPath()}", emptyMap())
            }
            val busy = active_job != null
            // The limit applies only while a job is active. Example: with one active job and four
            // waiting, a fifth request gets BUSY, while an idle manager accepts the request
            // directly.
            if (busy && waiting_jobs.size >= 4) {
                runCatching { pipelineCloseable?.close() }
                runCatching { outputResource?.close() }
                throw EncodeException(ErrorCode.BUSY, "encode queue full (max 4 waiting jobs)", emptyMap())
            }
            val job = EncodeSession(request, pipelineCloseable, pipelineHandle, outputResource, stream, operation)
            job.waitingListeners.add(listener)
            try {
                // The record is QUEUED when busy, otherwise ACCEPTED. If the write fails, the
                // session is never registered and only the pipeline resource is closed.
                job_store.writeJob(JobRecord(jobId, if (busy) JobState.QUEUED else JobState.ACCEPTED, request.getOperation(), request.getOutputPath(), false, clock.invoke(), null))
            } catch (e: Throwable) {
                runCatching { pipelineCloseable?.close() }
                throw EncodeException(ErrorCode.INTERNAL, "could not register job $jobId: ${e.message}", emptyMap())
            }
            if (busy) {
                job.stateRef.set(JobState.QUEUED)
                waiting_jobs.addLast(job)
                // The new position equals the queue size after appending.
                queued = Pair(job, waiting_jobs.size)
            } else {
                active_job = job
            }
        }

        // The rest runs outside lock. The heartbeat handle is kept only if the job is still queued
        // and not closed. Otherwise it is closed at once, which covers a job promoted or released
        // between the two lock sections.
        val queuedJob = queued
        if (queuedJob != null) {
            listener(JobAccepted(jobId, request.getOperation(), JobState.QUEUED, queuedJob.second))
            val job = queuedJob.first
            // Queued jobs keep a heartbeat until they leave the waiting queue.
            val handle = scheduler.invoke(TaskDispatcher(9, this, job))
            synchronized(lock) {
                if (!job.closed.get() && waiting_jobs.contains(job)) {
                    pending_closeables[job.codecOwner.getName()] = handle
                    discardHandle = false
                } else {
                    job.closed.set(true)
                }
            }
            if (discardHandle) {
                runCatching { handle.close() }
            }
            return null
        }

        listener(JobAccepted(jobId, request.getOperation()))
        // Starts the new active job. It moves from ACCEPTED to RUNNING only if its state has not
        // changed in the meantime, and that outcome is passed to the thread's task.
        val job_ = active_job!!
        val start = job_.stateRef.get() == JobState.ACCEPTED && transitionState(job_, JobState.ACCEPTED, JobState.RUNNING)
        Thread(ProxyConfigTask(1, this, job_, start), "keva-media-job").start()
        return null
    }

    /**
     * Attaches [callback] to the job [jobId]. The answer is a [DigestSpec] of kind 1: isMandatory
     * tells that the callback was attached, and sha256 holds the job id when the job runs with a
     * different request.
     */
    fun watchJob(jobId: String, config: String, callback: (JobEvent) -> Unit): DigestSpec {
        synchronized(lock) {
            val active = active_job
            if (active != null && active.codecOwner.getName() == jobId) {
                // The same id with a different config yields the job id and no attachment.
                if (active.codecOwner.getConfig() != config) return DigestSpec(1, jobId, false)
                active.waitingListeners.add(callback)
                active.failure?.let { callback(it) } ?: callback(JobAccepted(jobId, active.codecOwner.getOperation()))
                return DigestSpec(1, null, true)
            }
            val waiting = waiting_jobs.find { it.codecOwner.getName() == jobId }
            if (waiting != null) {
                if (waiting.codecOwner.getConfig() != config) return DigestSpec(1, jobId, false)
                waiting.waitingListeners.add(callback)
                waiting.failure?.let { callback(it) } ?: callback(JobAccepted(jobId, waiting.codecOwner.getOperation(), JobState.QUEUED, waiting_jobs.indexOf(waiting) + 1))
                return DigestSpec(1, null, true)
            }
            // A finished job's stored event is replayed at once, and the callback counts as
            // attached.
            finished_results[jobId]?.let { callback(it); return DigestSpec(1, null, true) }
        }
        // Fallback to the store outside lock. A missing record means nothing is attached.
        val persisted = job_store.readJob(jobId) ?: return DigestSpec(1, null, false)
        val ordinal = persisted.state.ordinal
        // Only records whose state ordinal is 4, 5, 6 or 7 are replayed. Any other persisted state
        // returns not attached.
        if (ordinal != 4 && ordinal != 5 && ordinal != 6 && ordinal != 7) return DigestSpec(1, null, false)
        val payload = JsonObject().apply {
            if (persisted.op == ContentType.FRAMES) put("outputDir", (persisted.outputPath ?: JsonNull.INSTANCE).toJsonValue())
            else put("outputPath", (persisted.outputPath ?: JsonNull.INSTANCE).toJsonValue())
            put("outputPublished", persisted.outputPublished.toJsonValue())
        }
        val errorMap = persisted.error
        // The stored error map is converted to JSON. A value that does not convert to an object
        // becomes null.
        val error = if (errorMap != null) errorMap.toJsonValue() as? JsonObject else null
        callback(TerminalEvent(jobId, persisted.op, persisted.state, payload, error))
        return DigestSpec(1, null, true)
    }

    companion object {
        /**
         * One shared instance backs the heartbeat scheduler of every manager.
         */
        val idleMarker = Placeholder()
        val emptyStream = ByteArrayInputStream(ByteArray(0))
        @JvmStatic
        fun notifyListeners(session: EncodeSession, event: JobEvent, removeOnFailure: Boolean) {
            val listeners: List<(JobEvent) -> Unit> = synchronized(session) { session.waitingListeners.toList() }
            listeners.forEach {
                try {
                    it.invoke(event)
                } catch (tr: Throwable) {
                    if (removeOnFailure) {
                        synchronized(session) { session.waitingListeners.remove(it) }
                    }
                }
            }
        }

        /** The terminal event of a job cancelled while it waited in the queue. */
        fun snapshotOf(session: EncodeSession): Terminal = cancelledResult(session)

        /**
         * Forwards to notifyListeners with the same arguments.
         */
        fun publishSnapshot(session: EncodeSession, event: JobEvent, removeOnFailure: Boolean) =
            notifyListeners(session, event, removeOnFailure)

        /**
         * The same error object appears in the payload under "error" and as the event's error. The
         * payload marks the output unpublished.
         */
        fun cancelledResult(session: EncodeSession): TerminalEvent {
            val error = EncodeException(ErrorCode.CANCELLED, "job cancelled while queued", emptyMap()).toJson()
            return TerminalEvent(session.codecOwner.getName(), session.codecOwner.getOperation(), JobState.CANCELLED, JsonObject().apply {
                put("outputPublished", false.toJsonValue())
                put("error", error)
            }, error)
        }

        /**
         * Carries the same message as runJob's early-disconnect branch, with state FAILED rather
         * than CANCELLED.
         */
        fun disconnectedResult(session: EncodeSession): TerminalEvent {
            val error = EncodeException(ErrorCode.DISCONNECTED, "client disconnected before end of input", emptyMap()).toJson()
            return TerminalEvent(session.codecOwner.getName(), session.codecOwner.getOperation(), JobState.FAILED, JsonObject().apply {
                put("outputPublished", false.toJsonValue())
                put("error", error)
            }, error)
        }
    }
}
