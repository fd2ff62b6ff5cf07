/*
 * Measures, cleans and guards app storage, keeps a registry of task sessions, and runs external
 * processes, all through one class whose eight untyped fields are filled differently by three
 * factories in the companion. forStorage stores directories and cancel flags, forSessions stores a
 * lock, a registry and atomic references, and forProcesses stores callbacks and a redaction
 * pattern; each method casts the fields to the types of one factory, so it works only on an
 * instance built by that factory. In storage mode a category's directory is found by categoryDir,
 * passed through checkedPath, then walked by measureFiles or deleteRecursive, and every walk
 * checks its cancel flag at each entry. In session mode, state moves ACTIVE to FINISHING to
 * FINISHED, and the registry and current task change together only under lock.
 */
package app.storage

import app.notice.Bounds
import app.phoneuse.EpochSync
import app.phoneuse2.Callback
import app.phoneuse2.Labeled
import app.phoneuse2.OverlayWindow
import app.phoneuse2.PackageEvent
import app.phoneuse2.ProtobufUtils
import app.phoneuse2.Session
import app.phoneuse2.SessionState
import app.phoneuse2.TimedCallback
import app.runtime.CallbackDispatcher2
import app.runtime.DatabaseFileFilter
import app.runtime.DispatchTask
import app.runtime.EngineException
import app.runtime.ProcessCommandHandler
import app.runtime.ProcessEnvironment
import app.runtime.ProcessStderrReader
import app.runtime.RuntimeTask
import app.runtime.StorageCategory
import app.tasks.SessionClaim
import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Measures storage categories, deletes removable ones, tracks the current task
 * and runs runtime processes.
 *
 * The fields are untyped; each operation reads them with the type it expects.
 */
@Suppress("UNCHECKED_CAST")
class StorageCleaner {

    /**
     * Storage mode: files dir, base of runtimeDir; session mode: monitor for startTask and
     * finishTask; process mode: command builder.
     */
    @JvmField var lock: Any? = null
    /**
     * Cache dir, session registry keyed by id, or process environment, depending on the factory.
     */
    @JvmField var tasksById: Any? = null
    /**
     * No-backup dir, current session reference, or error-map builder.
     */
    @JvmField var currentTask: Any? = null
    /**
     * Data dir holding the database files and profile dirs, the claim reference, or the
     * runtime-ensuring step.
     */
    @JvmField var activeClaim: Any? = null
    /**
     * Root that checkedPath confines paths to in storage mode; DNS bridge starter in process mode.
     */
    @JvmField var appDataDir: Any? = null
    @JvmField var lastTask: Any? = null  // asset restore run after TASK_TMP cleanup
    /**
     * Cancel flag for measureCategories in storage mode; stderr readers' context in process mode.
     */
    @JvmField var measureCanceled: Any? = null
    /**
     * In session mode this holds the default session and in process mode the redaction pattern.
     */
    @JvmField var cancelledFlag: Any? = null  // delete cancellation flag

    /**
     * Makes taskId the current session, retiring the old one; the new session's generation is
     * stamped before the lock, so the lock covers only registry and current-reference updates.
     */
    fun startTask(taskId: String, ownerToken: String?) {
        val task = Session(taskId, ownerToken)
        task.generation.set(EpochSync.latestRound.get())
        synchronized(lock!!) {
            val currentTaskRef = currentTask as AtomicReference<Session?>
            val registry = tasksById as MutableMap<String?, Session>
            // Retire the current ACTIVE task and hand its reservation over
            val previous = currentTaskRef.get()
            if (previous != null) {
                // Only a still-ACTIVE predecessor is retired here; one already moved to FINISHING
                // stays registered and is left for finishTask.
                if (previous.state.compareAndSet(SessionState.ACTIVE, SessionState.FINISHED)) {
                    // Two-argument remove drops the entry only while it still maps to previous, so
                    // an entry under the same id that was replaced meanwhile stays.
                    registry.remove(previous.sessionId, previous)
                    // getAndSet(null) moves the reservation, so it is never held by both sessions.
                    task.reservedGeneration.set(previous.reservedGeneration.getAndSet(null))
                }
            }
            // A duplicate taskId overwrites the registry entry.
            registry[taskId] = task
            currentTaskRef.set(task)
        }
    }

    /**
     * A task without a sessionId is always current; otherwise it must be ACTIVE
     * and the current task.
     */
    fun isTaskCurrent(task: Session): Boolean =
        task.sessionId == null || (task.state.get() == SessionState.ACTIVE && (currentTask as AtomicReference<Session?>).get() === task)

    /** Commit a task's reservation only while it is current and no other task is finishing. */
    fun reserveTask(task: Session, generation: Long): Boolean {
        // Sessions without an id skip the registry scan below; for the rest, any other session
        // still FINISHING blocks the reservation.
        if (!isTaskCurrent(task)) return false
        if (task.sessionId != null && (tasksById as ConcurrentHashMap<String?, Session>).values.any { it !== task && it.state.get() == SessionState.FINISHING }) return false
        task.reservedGeneration.set(generation)
        return true
    }

    /**
     * Root directory of a storage category, or null when it has none.
     * Branches follow the declaration order of [StorageCategory].
     */
    fun categoryDir(category: StorageCategory): File? {
        // activeClaim is the data dir in storage mode, where profiles, attachments, engine packs
        // and database files live.
        val agenterDir = activeClaim as File?
        return when (category.ordinal) {
            // Ordinals 3 and 5 both map to the workspace dir; ordinal 9 has no dir, so the generic
            // measure and delete paths treat it as empty.
            0 -> File(runtimeDir(), "tmp")
            1 -> tasksById as File?
            2 -> File(currentTask as File?, "diagnostics")
            3 -> File(runtimeDir(), "workspace")
            4 -> File(runtimeDir(), "rootfs")
            5 -> File(runtimeDir(), "workspace")
            6 -> File(lock as File?, "codex-engine")
            7 -> File(agenterDir, "codex_profiles")
            8 -> File(agenterDir, ".attachments")
            9 -> null
            10 -> File(agenterDir, "engine-packs")
            11 -> File(runtimeDir(), "node")
            12 -> runtimeDir()
            else -> throw NoWhenBranchMatchedException()
        }
    }

    // ==================== measureCategories ====================

    /**
     * Measure all storage categories. Returns a map with per-category
     * stats, the total and the freeable total.
     */
    fun measureCategories(): Map<String, Any?> {
        // The flag is cleared on entry, so a cancel requested before this call has no effect.
        val canceled = measureCanceled as AtomicBoolean
        canceled.set(false)
        val results = ArrayList<Map<String, Any?>>()
        var totalBytes = 0L
        var freeableBytes = 0L
        for (category in StorageCategory.entries) {
            // Checked between categories; measureFiles also checks at every entry, so a cancel
            // stops mid-category.
            if (canceled.get()) throw EngineException()
            try {
                val bytes = measureCategory(category)
                results.add(mapOf("id" to category.key, "bytes" to bytes, "error" to null))
                totalBytes += bytes
                if (category.freeable) freeableBytes += bytes
            } catch (e: EngineException) {
                throw e
            } catch (e: Throwable) {
                val root = categoryDir(category)?.path
                val message = "category ${category.key} measurement failed: ${e.message} (root: $root)"
                // runCatching keeps a logging failure from replacing the error entry added next.
                runCatching { Log.w("StorageClean", message) }
                // A failed category gets null bytes and adds nothing to either total.
                results.add(mapOf("id" to category.key, "bytes" to null, "error" to (e.message ?: "measurement failed")))
            }
        }
        // Example: categories of 100 and 50 bytes with only the first freeable give totalBytes 150
        // and freeableBytes 100.
        return mapOf("totalBytes" to totalBytes, "freeableBytes" to freeableBytes, "categories" to results)
    }

    /** True while the claim's task is finishing and still the current task. */
    fun isClaimFinishing(claim: SessionClaim): Boolean {
        val session = claim.session
        return session.state.get() == SessionState.FINISHING &&
            (currentTask as AtomicReference<Session?>).get() === session
    }

    /**
     * Finalize [claim]: state FINISHING->FINISHED, remove it from the registry
     * and clear it as the current task.
     */
    fun finishTask(claim: SessionClaim) {
        val session = claim.session
        synchronized(lock!!) {
            // The CAS makes a second call, or a call for a session not FINISHING, a no-op.
            if (session.state.compareAndSet(SessionState.FINISHING, SessionState.FINISHED)) {
                (tasksById as MutableMap<String?, Session>).remove(session.sessionId, session)
                val currentTaskRef = currentTask as AtomicReference<Session?>
                // Cleared only if still current, so a session started meanwhile by startTask stays
                // current.
                currentTaskRef.compareAndSet(session, null)
            }
        }
    }

    /**
     * Delete the given storage category directories/files, in batch order.
     * Returns a Map with "categories" key listing per-category results:
     *   { id: String, freed: Long, error: String?, canceled: Boolean }
     */
    fun cleanCategories(ids: List<String>): Map<String, Any?> {
        val restoreAsset = lastTask as (() -> Any?)?
        val canceled = cancelledFlag as AtomicBoolean
        // Reset on entry like measureCategories; ids run in the order given, and a duplicate id is
        // cleaned again with a second entry.
        canceled.set(false)
        val categoryMap = StorageCategory.entries.associateBy { it.key }
        val results = mutableListOf<Map<String, Any?>>()
        for (id in ids) {
            if (canceled.get()) throw EngineException()
            val cat = categoryMap[id]
            // Unknown or non-removable ids report not_removable with 0 freed; continue skips the
            // finally block, so no restore runs for them.
            if (cat == null || !cat.removable) {
                results.add(mapOf("id" to id, "freed" to 0L, "error" to "not_removable", "canceled" to false))
                continue
            }
            try {
                val freed = deleteCategory(cat)
                results.add(mapOf("id" to id, "freed" to freed, "error" to null, "canceled" to false))
            } catch (e: EngineException) {
                throw e  // cancellation escapes the catch-all
            } catch (e: Throwable) {
                val message = "category $id deletion failed: ${e.message}"
                runCatching { Log.w("StorageClean", message) }
                results.add(mapOf("id" to id, "freed" to 0L, "error" to (e.message ?: "deletion failed"), "canceled" to false))
            } finally {
                // Being in finally, the restore also runs when cancellation escapes after a
                // partial TASK_TMP delete.
                if (cat == StorageCategory.TASK_TMP) {
                    // Restore trouble is logged but never fails the round
                    runCatching { restoreAsset!!.invoke() }.exceptionOrNull()?.let { failure ->
                        runCatching { Log.w("StorageClean", "category ${cat.key} asset restore failed: ${failure.message}") }
                    }
                }
            }
        }
        return mapOf("categories" to results)
    }

    /**
     * Delete files/dirs under the given category, returning total bytes freed.
     */
    fun deleteCategory(cat: StorageCategory): Long {
        val canceled = cancelledFlag as AtomicBoolean
        var freed = 0L
        when (cat) {
            StorageCategory.DATABASE -> {
                // Each database file is resolved through checkedPath, so length and delete act on
                // the canonical target inside the app data dir; the first failed delete throws.
                val dbFiles = (activeClaim as File).listFiles(DatabaseFileFilter())?.asList() ?: emptyList()
                for (file in dbFiles) {
                    if (canceled.get()) throw EngineException()
                    val canonical = checkedPath(file)
                    freed += canonical.length()
                    if (!canonical.delete()) throw IOException("cannot delete: ${canonical.path}")
                }
            }
            // Only the contents of each workspace's .attachments dir are deleted; the .attachments
            // dirs and workspaces remain.
            StorageCategory.UPLOADED_ATTACHMENTS -> {
                val workspaceDir = categoryDir(cat)
                if (workspaceDir != null && workspaceDir.exists()) {
                    checkedPath(workspaceDir)  // TOCTOU guard before listing children
                    val children = workspaceDir.listFiles()
                        ?: throw IOException("cannot list directory: ${workspaceDir.path}")
                    for (workspace in children) {
                        // Plain files at the workspace root are skipped.
                        if (!workspace.isDirectory) continue
                        val attach = File(workspace, ".attachments")
                        if (!attach.exists()) continue
                        if (canceled.get()) throw EngineException()
                        val attachments = attach.listFiles()
                            ?: throw IOException("cannot list directory: ${attach.path}")
                        for (child in attachments) {
                            if (canceled.get()) throw EngineException()
                            freed += deleteRecursive(child)
                        }
                    }
                }
            }
            else -> {
                // Every child of the category root is deleted, but the root dir itself is kept.
                val dir = categoryDir(cat)
                if (dir != null && dir.exists()) {
                    checkedPath(dir)  // TOCTOU guard before listing children
                    val children = dir.listFiles()
                        ?: throw IOException("cannot list directory: ${dir.path}")
                    for (child in children) {
                        if (canceled.get()) throw EngineException()
                        freed += deleteRecursive(child)
                    }
                }
            }
        }
        return freed
    }

    /**
     * Recursively delete a file or directory, returning bytes freed.
     * Does NOT follow symlinks (deletes the link itself only).
     */
    @Throws(IOException::class)
    fun deleteRecursive(file: File): Long {
        // Checked on every entry, so a cancel stops deep inside a tree.
        if ((cancelledFlag as AtomicBoolean).get()) throw EngineException()
        // Check symlink FIRST — delete link only, regardless of isDirectory
        if (isSymlink(file)) {
            if (!file.delete()) throw IOException("cannot delete symlink: ${file.path}")
            // A link frees no counted bytes.
            return 0L
        }
        if (file.isDirectory) {
            val children = file.listFiles()
                ?: throw IOException("cannot list directory: ${file.path}")
            var freed = 0L
            for (child in children) {
                freed += deleteRecursive(child)
            }
            // The directory is removed only after all children, and reports the sum of their file
            // sizes.
            if (!file.delete()) throw IOException("cannot delete directory: ${file.path}")
            return freed
        }
        if (file.isFile) {
            // Size is read before deletion, since length() returns 0 once the file is gone.
            val size = file.length()
            if (!file.delete()) throw IOException("cannot delete: ${file.path}")
            return size
        }
        // Special entry (device, pipe, etc.)
        if (!file.delete()) throw IOException("cannot delete special entry: ${file.path}")
        return 0L
    }

    /**
     * Resolve [file] and reject it unless it lies inside the app data dir.
     */
    fun checkedPath(file: File): File {
        // Both sides are canonicalized, so symlinks and ".." cannot move a path out of the root
        // unnoticed.
        val resolved = resolveCanonical(file)
        val root = resolveCanonical(appDataDir as File)
        // Appending the separator rejects siblings sharing a prefix: with root /data/app,
        // /data/app2/x fails while /data/app/x passes; the root itself passes.
        if (resolved != root && !resolved.path.startsWith(root.path + File.separator)) {
            throw SecurityException("refusing path outside app data dir: ${file.path}")
        }
        return resolved
    }

    /**
     * Session mode only: true while an overlay claim is held.
     */
    fun hasActiveClaim(): Boolean = (activeClaim as AtomicReference<Labeled?>).get() != null

    fun getActiveClaim(): Labeled? = (activeClaim as AtomicReference<Labeled?>).get()

    /**
     * Returns true for any current session, even when an earlier claim is kept because
     * compareAndSet finds the reference already set.
     */
    fun claimTask(task: Session): Boolean {
        if (!isTaskCurrent(task)) return false
        val claimRef = activeClaim as AtomicReference<Labeled?>
        val claim = OverlayWindow(task.ownerToken)
        claimRef.compareAndSet(null, claim)
        return true
    }

    /**
     * Replaces the session's progress report with a CAS loop, retrying if another thread changed
     * it between read and write.
     */
    fun recordProgress(task: Session, generation: Long, bounds: Bounds?) {
        val progress = task.lastDecision
        if (!isTaskCurrent(task)) return
        while (true) {
            val current = progress.get()
            // The origin generation carries over from the first report; the flag survives only
            // while the origin differs from generation and never turns on here. Example: current
            // origin 5 with flag true and generation 7 gives origin 5, flag true; generation 5
            // gives flag false.
            val report = ProtobufUtils(
                generation,
                bounds,
                current?.originGeneration ?: generation,
                current != null && current.originGeneration != generation && current.previousRound,
            )
            if (progress.compareAndSet(current, report)) {
                return
            }
        }
    }

    /**
     * A null or empty line is ignored; otherwise the same record goes to the session, to the
     * shared latest-record reference and to the default session.
     */
    fun observeSweptResource(task: Session, generation: Long, line: String?, detail: String?) {
        if (!line.isNullOrEmpty() && isTaskCurrent(task)) {
            val record = PackageEvent(generation, line, detail)
            task.cancelReason.set(record)
            (lastTask as AtomicReference<PackageEvent?>).set(record)
            val defaultTask = cancelledFlag as Session
            // Skips setting the default session twice when it is the task given.
            if (task !== defaultTask) {
                defaultTask.cancelReason.set(record)
            }
        }
    }

    /**
     * Swaps in onEvent only when the stored entry's timestampMs equals generation, keeping its
     * tag; with no entry or another generation nothing changes.
     */
    fun attachSweptResource(task: Session, generation: Long, onEvent: Callback?) {
        val state = task.lastError
        if (!isTaskCurrent(task)) {
            return
        }
        while (true) {
            val current = state.get() ?: return
            if (current.timestampMs != generation) {
                return
            }
            val updated = TimedCallback(current.timestampMs, current.tag, onEvent)
            if (state.compareAndSet(current, updated)) {
                return
            }
        }
    }

    companion object {
        /**
         * The storage cleaner of bririlor/storage_clean: the categories lie under filesDir, the
         * cache dir, noBackupFilesDir (diagnostics) and the Flutter data dir (profiles,
         * attachments, engine packs, the database), all inside the app data dir.
         * [restoreAssets] puts the runtime's bundled assets back after TASK_TMP is cleaned.
         */
        @JvmStatic
        fun forStorage(context: Context, restoreAssets: () -> Any?): StorageCleaner = StorageCleaner().apply {
            // Every category root lies under these dirs, and checkedPath confines all of them to
            // dataDir.
            lock = context.filesDir
            tasksById = context.cacheDir
            currentTask = context.noBackupFilesDir
            activeClaim = context.getDir("flutter", Context.MODE_PRIVATE)
            appDataDir = context.dataDir
            lastTask = restoreAssets
            // Separate flags let a measurement and a cleaning be canceled independently.
            measureCanceled = AtomicBoolean()
            cancelledFlag = AtomicBoolean()
        }

        /** The phone-use task-session registry; [cancelledFlag] holds the default session. */
        @JvmStatic
        fun forSessions(): StorageCleaner = StorageCleaner().apply {
            // measureCanceled stays null here, so the storage methods cannot run on this instance.
            lock = Any()
            tasksById = ConcurrentHashMap<String?, Session>()
            currentTask = AtomicReference<Session?>(null)
            activeClaim = AtomicReference<Labeled?>(null)
            appDataDir = AtomicBoolean()
            lastTask = AtomicReference<PackageEvent?>(null)
            // The default session has a null id, which isTaskCurrent always accepts.
            cancelledFlag = Session(null, null)
        }

        /**
         * The runtime's process runner: [commandBuilder] wraps a binary in the supervisor command,
         * [environment] resolves the process environment, [ensureRuntime] and [startDnsBridge] run
         * before each start, [onStarted] gets each started process, [errorResult] builds the error
         * map, [redactor] blanks secrets in the output and [shell] is the stderr readers' context.
         */
        @JvmStatic
        fun forProcesses(
            commandBuilder: ProcessCommandHandler,
            environment: ProcessEnvironment,
            errorResult: CallbackDispatcher2,
            ensureRuntime: () -> Any?,
            startDnsBridge: () -> Any?,
            onStarted: CallbackDispatcher2,
            redactor: Regex,
            shell: Any?,
        ): StorageCleaner = StorageCleaner().apply {
            // Each constructor argument lands in a field that runProcess casts back to that
            // argument's type.
            lock = commandBuilder
            tasksById = environment
            currentTask = errorResult
            activeClaim = ensureRuntime
            appDataDir = startDnsBridge
            lastTask = onStarted
            cancelledFlag = redactor
            measureCanceled = shell
        }

        /**
         * Canonical form of [dir]: the nearest existing ancestor is resolved with
         * toRealPath() and the missing tail is appended again.
         */
        @JvmStatic
        fun resolveCanonical(dir: File): File {
            // Example: for files/new/a with new missing, segments becomes [new, a], files is
            // resolved with toRealPath and new/a is appended again.
            var path = dir.toPath().toAbsolutePath().normalize()
            val segments = mutableListOf<Path>()
            // Stops at the filesystem root, whose parent is null, even if the root does not exist.
            while (!path.toFile().exists() && path.parent != null) {
                segments.add(0, path.fileName)
                path = path.parent
            }
            var resolved = try {
                // toRealPath follows symlinks; if it fails the unresolved absolute path is used.
                path.toRealPath()
            } catch (e: Throwable) {
                path
            }
            for (segment in segments) {
                resolved = resolved.resolve(segment)
            }
            return resolved.normalize().toFile()
        }

        /**
         * Clears the session's stop reason only when both generation and packageName match it,
         * then drops the bounds from a progress report of the same generation, keeping its origin
         * and flag.
         */
        @JvmStatic
        fun releaseTask(task: Session, generation: Long, packageName: String?) {
            val progress = task.lastDecision
            val stopReason = task.cancelReason
            while (true) {
                val reason = stopReason.get()
                if (reason == null || reason.timestampMillis != generation || reason.packageName != packageName) break
                // A failed CAS loops and re-checks the match against the new value.
                if (stopReason.compareAndSet(reason, null)) break
            }
            while (true) {
                val current = progress.get() ?: return
                if (current.generation != generation) return
                val updated = ProtobufUtils(current.generation, null, current.originGeneration, current.previousRound)
                if (progress.compareAndSet(current, updated)) {
                    return
                }
            }
        }

        /**
         * When the check itself fails the entry is treated as a link: measuring counts 0 and
         * deleting removes only the entry.
         */
        @JvmStatic
        fun isSymlink(file: File): Boolean = try {
            Files.isSymbolicLink(file.toPath())
        } catch (e: Throwable) {
            true // fail closed
        }

        /**
         * Returns the stop reason's package name only when its timestamp equals generation;
         * otherwise null.
         */
        @JvmStatic
        fun currentTaskKey(task: Session, generation: Long): String? {
            var candidate = task.cancelReason.get()
            if (candidate != null) {
                if (candidate.timestampMillis != generation) {
                    candidate = null
                }
                candidate?.let { return it.packageName }
            }
            return null
        }
    }

    /**
     * Each failure path returns the map built by the error callback instead of throwing; the
     * normal result holds exitCode, stdout and stderr, with -2 for timeout and -3 for no progress.
     */
    fun runProcess(binary: File, args: List<String>, extraEnv: Map<String, String>?, timeoutMs: Long, streamOutput: Boolean, idleTimeoutMs: Long?): Map<String, Any?> {
        val error = currentTask as CallbackDispatcher2
        val redactor = cancelledFlag as Regex
        if (!binary.exists()) return error.invoke("Binary not found: ${binary.absolutePath}") as Map<String, Any?>
        // A null command from the builder means the wrapper could not be formed.
        val command = (lock as ProcessCommandHandler).invoke(binary, args) as List<String>?
            ?: return error.invoke("PRoot supervisor or linker not found") as Map<String, Any?>

        val pb = ProcessBuilder(command)
        val environment = pb.environment()
        // Resolved variables overwrite inherited ones with the same key.
        for ((key, value) in (tasksById as ProcessEnvironment).envResolver.resolve(extraEnv ?: emptyMap())) {
            environment[key] = value
        }
        // Kept outside the try so the catch can kill a process started before a later step threw.
        var started: Process? = null
        return try {
            (activeClaim as () -> Any?).invoke()
            try {
                (appDataDir as () -> Any?).invoke()
            } catch (e: Exception) {
                Log.w("ProcessManager", "DNS bridge failed to start (non-fatal)", e)
            }

            val proc = pb.start()
            started = proc
            (lastTask as CallbackDispatcher2).invoke(proc)

            val stdoutBuf = StringBuilder()
            val stderrBuf = StringBuilder()
            // Progress heartbeat: any stdout/stderr line proves liveness
            val startedAt = System.currentTimeMillis()
            // Both reader threads get this clock, which the idle check compares against.
            val lastOutput = AtomicLong(startedAt)
            val stdoutThread = Thread(DispatchTask(proc, lastOutput, stdoutBuf, 2))

            val stderrThread = Thread(ProcessStderrReader(proc, lastOutput, stderrBuf, streamOutput, this))
            // Daemon readers cannot keep the JVM alive if a process never closes its streams.
            stdoutThread.isDaemon = true
            stderrThread.isDaemon = true
            stdoutThread.start()
            stderrThread.start()

            // Guards overflow: with timeoutMs Long.MAX_VALUE, as the second overload passes when
            // given null, startedAt + timeoutMs would wrap negative and time out at once.
            val deadline = if (timeoutMs > Long.MAX_VALUE - startedAt) Long.MAX_VALUE else startedAt + timeoutMs
            var exited = false
            while (!exited) {
                // Polls each second, so both limits are enforced to within about a second.
                exited = proc.waitFor(1000, TimeUnit.MILLISECONDS)
                val now = System.currentTimeMillis()
                // Checked before the deadline, so when both limits are hit the result is -3; the
                // stderr buffer is replaced by the message.
                if (!exited && idleTimeoutMs != null && now - lastOutput.get() >= idleTimeoutMs) {
                    proc.destroyForcibly()
                    // Joins are bounded so a reader blocked on a stream cannot stall the return.
                    stdoutThread.join(1000)
                    stderrThread.join(1000)
                    return mapOf(
                        "exitCode" to -3,
                        "stdout" to redactor.replace(stdoutBuf.toString(), ""),
                        "stderr" to "Command made no progress for ${idleTimeoutMs}ms",
                    )
                }
                if (!exited && now >= deadline) {
                    proc.destroyForcibly()
                    stdoutThread.join(1000)
                    stderrThread.join(1000)
                    return mapOf(
                        "exitCode" to -2,
                        "stdout" to redactor.replace(stdoutBuf.toString(), ""),
                        "stderr" to "Command timed out after ${timeoutMs}ms",
                    )
                }
            }
            // Give the readers time to drain the remaining output.
            stdoutThread.join(2_000)
            // Each reader gets up to 2 seconds after exit; output arriving later is not in the
            // result.
            stderrThread.join(2_000)

            mapOf(
                "exitCode" to proc.exitValue(),
                "stdout" to redactor.replace(stdoutBuf.toString(), ""),
                "stderr" to redactor.replace(stderrBuf.toString(), ""),
            )
        } catch (e: Exception) {
            started?.destroyForcibly()
            // Restores the interrupt status that InterruptedException cleared, so callers still
            // see it.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            error.invoke(e.message ?: "Unknown error") as Map<String, Any?>
        }
    }

    /**
     * The run the host's launcher hands its values to as they come: null [commandArgs] or
     * [processEnv] add none, a null [timeoutMs] sets no deadline, and the flight recorder streams
     * the stderr lines as they arrive. [supervisorPid] names the supervisor the run is made for;
     * each run starts its own supervisor, so it is not read.
     */
    @JvmName("runProcessAsGiven")
    fun runProcess(
        binary: File,
        commandArgs: List<String>?,
        processEnv: Map<String, String>?,
        @Suppress("UNUSED_PARAMETER") supervisorPid: Long,
        streamFlightRecorderEnabled: Boolean,
        timeoutMs: Long?,
    ): Map<String, Any?> =
        runProcess(binary, commandArgs.orEmpty(), processEnv, timeoutMs ?: Long.MAX_VALUE, streamFlightRecorderEnabled, null)

    /**
     * Storage mode only; lock is the files dir here.
     */
    fun runtimeDir(): File = File(lock as File?, "bririlor-runtime")

    /**
     * Measure the bytes of one category. Symlinks are counted as entries only
     * and never followed.
     */
    @Throws(IOException::class)
    fun measureCategory(cat: StorageCategory): Long {
        // excluded holds subtrees counted by another category, so no byte is counted twice.
        var size = 0L
        var excluded: Set<File> = emptySet()
        when (cat) {
            StorageCategory.DATABASE -> {
                val dbFiles = (activeClaim as File).listFiles(DatabaseFileFilter())?.asList() ?: emptyList()
                for (file in dbFiles) {
                    size += checkedPath(file).length()
                }
                return size
            }
            StorageCategory.CODEX_ENGINE -> {
                // CODEX_ENGINE spans two top-level dirs; measure both
                val pnpmDir = File(lock as File?, "codex-engine")
                // The same path is excluded from ordinal 11 below, so these bytes count only here.
                val npmDir = File(File(runtimeDir(), "node"), "lib/node_modules/@anthropic-ai")
                for (target in listOf(pnpmDir, npmDir)) {
                    if (target.exists()) {
                        checkedPath(target)
                        size += measureFiles(target, excluded)
                    }
                }
                return size
            }
            StorageCategory.UPLOADED_ATTACHMENTS -> {
                // Only the .attachments dir of each first-level workspace dir counts
                val workspaceDir = categoryDir(cat)
                if (workspaceDir != null && workspaceDir.exists()) {
                    checkedPath(workspaceDir)
                    val children = workspaceDir.listFiles()
                        ?: throw IOException("cannot list directory: ${workspaceDir.path}")
                    for (workspace in children) {
                        if (!workspace.isDirectory) continue
                        val attach = File(workspace, ".attachments")
                        // If the workspace dir is missing, the branch falls through to return 0.
                        if (attach.exists()) size = measureFiles(attach, excluded) + size
                    }
                    return size
                }
            }
            else -> {
                val dir = categoryDir(cat)
                if (dir != null && dir.exists()) {
                    checkedPath(dir)
                    // Subtrees owned by other categories are left out
                    when (cat.ordinal) {
                        // Ordinal 5 is rooted at the workspace dir, so each workspace's
                        // .attachments, counted by UPLOADED_ATTACHMENTS, is left out.
                        5 -> {
                            val workspaceRoot = categoryDir(StorageCategory.WORKSPACE)
                            if (workspaceRoot != null) {
                                val entries = workspaceRoot.listFiles() ?: emptyArray()
                                excluded = entries.filter { it.isDirectory }
                                    .map { File(it, ".attachments") }
                                    .toSet()
                            }
                        }
                        11 -> excluded = setOf(File(File(runtimeDir(), "node"), "lib/node_modules/@anthropic-ai"))
                        // The whole runtime dir minus subtrees owned by other categories.
                        12 -> excluded = setOf(
                            File(runtimeDir(), "rootfs"),
                            File(runtimeDir(), "tmp"),
                            File(runtimeDir(), "workspace"),
                            File(runtimeDir(), "node"),
                        )
                    }
                    // Exclusions match by File equality, so they work because they are built from
                    // the same parent paths that listFiles returns.
                    return measureFiles(dir, excluded)
                }
            }
        }
        return 0L
    }

    @Throws(IOException::class)
    fun measureFiles(root: File, excludedRoots: Set<File>): Long {
        // Checked at every entry; symlinks count 0 and are never entered, and excludedRoots is
        // tested only on children, never on root.
        if ((measureCanceled as AtomicBoolean).get()) throw EngineException()
        if (isSymlink(root)) return 0L
        return when {
            root.isDirectory -> root.listFiles()?.sumOf { child -> if (child !in excludedRoots) measureFiles(child, excludedRoots) else 0L }
                ?: throw IOException("cannot list directory: ${root.path}")
            root.isFile -> root.length()
            else -> 0L
        }
    }
}
