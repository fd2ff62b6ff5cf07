/*
 * Creates a diagnostics directory in no-backup storage, keeps a per-install id in a manifest,
 * repairs and prunes old logs at startup, and then records events through a NativeDiagWriter.
 * getInstance builds one shared instance. Its init runs in a fixed order: make the subdirectories,
 * resolve the installId, run rotation, create the writer, record startup events, then schedule the
 * writer task. emit keeps volatile "last seen" fields and names events through pidNameCache.
 * getStatus merges the writer's live counters with the stored rotation result, and hashPath uses
 * installId as a salt so hashed paths differ between installs.
 */
package app.diagnostics

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.engine.TaggedHolder
import app.storage.FileSizeTracker
import app.runtime.ThreadNameFactory
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/** Diagnostics manager: directory setup, startup rotation, event emission and status. */
class DiagnosticsManager(private val context: Context) {
    /**
     * Root for every subdirectory and for manifest.json.
     */
    val diagnosticsDir = File(context.noBackupFilesDir, "diagnostics")
    /**
     * The first 8 hex characters of a random UUID with its dashes removed. A new value is made for
     * each instance, so each process run gets its own id, and it is reported as appRunId.
     */
    val runId = java.util.UUID.randomUUID().toString().replace("-", "").take(8)
    private val seq = TaggedHolder(15)

    /**
     * emit reads this map to name events by pid and removes an entry when that pid's
     * process_reap_result is emitted.
     */
    val pidNameCache = ConcurrentHashMap<Int, String>()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(ThreadNameFactory(8))

    @Volatile var currentName: String? = null
    @Volatile var lastCode: Int? = null
    @Volatile var lastSubCode: Int? = null
    @Volatile var lastPid: Int? = null
    @Volatile var lastProcessStartMs: Long? = null

    companion object {
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from each building one.
         */
        @Volatile private var instance: DiagnosticsManager? = null

        fun getInstance(context: Context): DiagnosticsManager {
            return instance ?: synchronized(this) {
                // The application context is stored so the singleton does not keep an Activity
                // alive.
                instance ?: DiagnosticsManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Recursive size in bytes; a missing path counts 0, and a directory whose listing fails
         * also counts 0.
         */
        private fun directorySize(f: File): Long {
            if (!f.exists()) return 0L
            if (f.isFile) return f.length()
            return f.listFiles()?.sumOf { directorySize(it) } ?: 0L
        }

        @JvmStatic fun pidExists(pid: Int): Boolean {
            // Any exception while checking /proc counts as "process not present".
            return runCatching { File("/proc/$pid").exists() }.getOrDefault(false)
        }

        /** Parses /proc/[pid]/stat fields that follow the command name. */
        @JvmStatic fun readProcStat(pid: Int): Map<String, Any?>? {
            // Any read or parse exception makes the whole result null.
            return runCatching {
                val raw = File("/proc/$pid/stat").readText(Charsets.UTF_8)
                // The last ')' is used because the command name inside the parentheses may contain
                // spaces or ')'. Token 0 is the state that follows it, so token i is stat field
                // i+3, and g(11) is utime.
                val rparen = raw.lastIndexOf(')')
                // If nothing follows the closing parenthesis, only the raw length is returned, not
                // null.
                if (rparen < 0 || rparen + 2 >= raw.length) return mapOf("rawLen" to raw.length)
                val tail = raw.substring(rparen + 2).trim()
                val toks = tail.split(Regex("\\s+"))
                // A missing or non-numeric token gives null instead of failing.
                fun g(i: Int): Long? = toks.getOrNull(i)?.toLongOrNull()
                mapOf(
                    "state" to (toks.getOrNull(0) ?: ""),
                    "pgrp" to g(2),
                    "session" to g(3),
                    "tty_nr" to g(4),
                    "tpgid" to g(5),
                    "minflt" to g(7),
                    "majflt" to g(9),
                    "utime" to g(11),
                    "stime" to g(12),
                    "num_threads" to g(17),
                    "starttime" to g(19),
                    "vsize" to g(20),
                    "rss" to g(21),
                    // The heartbeat and the incident snapshot read CPU time and resident size.
                    "cpuTicks" to g(11)?.let { utime -> g(12)?.let { stime -> utime + stime } },
                    "rssKb" to g(21)?.let { pages ->
                        runCatching { pages * android.system.Os.sysconf(android.system.OsConstants._SC_PAGESIZE) / 1024 }.getOrNull()
                    }
                )
            }.getOrNull()
        }
    }

    // ---- lifecycle ----

    private val installId: String
    /**
     * The writer is built only after rotation, so it never appends to files that rotation is
     * deleting or truncating.
     */
    val writer: NativeDiagWriter
    private val rotationResult: DiagnosticsRotationResult

    init {
        diagnosticsDir.mkdirs()
        File(diagnosticsDir, "events").mkdirs()
        File(diagnosticsDir, "incidents").mkdirs()
        File(diagnosticsDir, "reports").mkdirs()
        File(diagnosticsDir, "export_tmp").mkdirs()
        File(diagnosticsDir, "phoneuse").mkdirs()

        val manifestFile = File(diagnosticsDir, "manifest.json")
        // The installId has to be known before the writer is built, because the writer and
        // hashPath both use it.
        installId = readOrCreateInstallId(manifestFile)

        // Run rotation before the writer is created.
        val rotNow = System.currentTimeMillis()
        // The size before rotation is kept only so getStatus can report it next to the size after.
        val beforeSize = DiagnosticsRotation.sizeOf(diagnosticsDir)
        rotationResult = rotate(diagnosticsDir, rotNow, beforeSize)

        // This flag is true only when the APK is marked debuggable; it is passed to the writer.
        val debuggable = (context.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        writer = NativeDiagWriter(diagnosticsDir, runId, installId, seq, debuggable)

        // App start event.
        writer.record(
            "info", "native_app", "app_start",
            fields = mapOf(
                "androidApi" to android.os.Build.VERSION.SDK_INT,
                "abi" to (android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"),
                "deviceModel" to android.os.Build.MODEL,
                "schemaVersion" to 1
            )
        )

        // If a corruption truncate succeeded, record a recovery event.
        for (r in rotationResult.recoveries) {
            // One warning is written per truncated file, after app_start, because the writer did
            // not exist while rotation ran.
            writer.record(
                "warn", "diagnostics_rotation", "diagnostic_file_recovered",
                fields = mapOf("pathClass" to r.pathClass, "truncated" to r.truncatedBytes)
            )
        }

        // Start the writer's background task unless it is closed or stopped.
        if (!writer.closed.get() && !writer.shutdown.get()) {
            // If scheduling fails it is ignored, so construction still succeeds.
            runCatching { writer.scheduler.execute(WriterTask(writer, 0)) }
        }
    }

    /** Read or create installId in the manifest. */
    private fun readOrCreateInstallId(manifest: File): String {
        try {
            if (manifest.exists()) {
                val json = org.json.JSONObject(manifest.readText(Charsets.UTF_8))
                val existing = json.optString("installId", "")
                // An id that exists but is empty counts as absent and leads to a new one.
                if (existing.isNotEmpty()) return existing
            }
        } catch (e: Throwable) {
            Log.w("DiagnosticsManager", "read manifest failed: ${e.message}")
        }
        val newId = java.util.UUID.randomUUID().toString()
        try {
            // If the manifest still parses, its other keys are kept and installId is overwritten;
            // an unparseable manifest is replaced.
            val obj = if (manifest.exists()) {
                try { org.json.JSONObject(manifest.readText(Charsets.UTF_8)) } catch (_: Throwable) { org.json.JSONObject() }
            } else org.json.JSONObject()
            obj.put("installId", newId)
            obj.put("schemaVersion", 1)
            obj.put("createdAtMs", System.currentTimeMillis())
            manifest.writeText(obj.toString(2), Charsets.UTF_8)
        } catch (e: Throwable) {
            Log.w("DiagnosticsManager", "write manifest failed: ${e.message}")
        }
        // The new id is returned even if the write failed, so the next start would create another
        // id.
        return newId
    }

    /** Startup rotation of the diagnostics directory. */
    private fun rotate(root: File, rotNow: Long, beforeSizeBytes: Long): DiagnosticsRotationResult {
        val deleteCallback = FileSizeTracker(14)
        val deletedCount = Ref.IntRef()
        val failureCount = Ref.IntRef()
        val recoveries = mutableListOf<DiagnosticRecoveryResult>()

        try {
            root.mkdirs()
            val eventsDir = File(root, "events").also { it.mkdirs() }
            val incidentsDir = File(root, "incidents").also { it.mkdirs() }
            val recoveryRefsDir = File(root, "recovery_refs").also { it.mkdirs() }
            val phoneuseDir = File(root, "phoneuse").also { it.mkdirs() }

            // ---- Phase 0: main-log corruption truncation and recovery refs ----
            (eventsDir.listFiles() ?: emptyArray())
                .filter { it.isFile && it.name.endsWith(".ndjson") }
                .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
                .forEach { mainFile ->
                    val r = DiagnosticsRotation.truncateCorrupt(mainFile, "events")
                    // Failures counted inside truncation add to the overall total even when the
                    // file was not changed.
                    failureCount.element += r.failureCount
                    if (r.changed) {
                        recoveries.add(r)
                        // recoveries.size gives each ref a 1-based position across both the events
                        // and phoneuse passes.
                        if (!DiagnosticsRotation.writeRecoveryRef(recoveryRefsDir, r, rotNow, recoveries.size)) failureCount.element++
                    }
                }
            ((phoneuseDir.listFiles() ?: emptyArray())
                .filter { it.isFile && it.name.endsWith(".ndjson") })
                .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
                .forEach { mainFile ->
                    val r = DiagnosticsRotation.truncateCorrupt(mainFile, "phoneuse")
                    failureCount.element += r.failureCount
                    if (r.changed) {
                        recoveries.add(r)
                        if (!DiagnosticsRotation.writeRecoveryRef(recoveryRefsDir, r, rotNow, recoveries.size)) failureCount.element++
                    }
                }

            // ---- Phase 1: clean recovery reference files older than 24h ----
            val recoveryCutoff = rotNow - 24L * 3600 * 1000
            recoveryRefsDir.listFiles()?.let { arr ->
                arr.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
                    .filter { it.lastModified() < recoveryCutoff }
                    .forEach { DiagnosticsRotation.deleteAndCount(deleteCallback, deletedCount, failureCount, it) }
            }

            // ---- Phase 2: remove events segments older than 7 days ----
            val dayCutoff = rotNow - 7L * 24 * 3600 * 1000
            eventsDir.listFiles()?.let { arr ->
                arr.filter { it.isFile && it.lastModified() < dayCutoff }
                    .sortedWith(compareBy<File>({ it.lastModified() }, { it.name }))
                    .forEach { DiagnosticsRotation.deleteAndCount(deleteCallback, deletedCount, failureCount, it) }
            }

            // ---- Phase 3: remove incidents older than 30 days ----
            val monthCutoff = rotNow - 30L * 24 * 3600 * 1000
            // Incident directories count by their own modified time, so adding a file to a
            // subdirectory may not change it.
            DiagnosticsRotation.listIncidentDirs(incidentsDir)
                .filter { it.lastModified() < monthCutoff }
                .sortedWith(compareBy<File>({ it.lastModified() }, { it.name }))
                .forEach { DiagnosticsRotation.deleteAndCount(deleteCallback, deletedCount, failureCount, it) }

            // ---- Phase 4: keep at most 30 incidents ----
            val incidentDirs = DiagnosticsRotation.listIncidentDirs(incidentsDir)
                .sortedWith(compareBy<File>({ it.lastModified() }, { it.name }))
            // For example, with 34 incidents left after the age pass, overCount is 4 and the four
            // oldest are deleted.
            val overCount = incidentDirs.size - 30
            if (overCount > 0) {
                incidentDirs.take(overCount).forEach { DiagnosticsRotation.deleteAndCount(deleteCallback, deletedCount, failureCount, it) }
            }

            // ---- Phase 5: total size cap ----
            if (DiagnosticsRotation.sizeOf(root) > 52363264L) {
                for (c in DiagnosticsRotation.collectCandidates(root)) {
                    // Size is measured again before each deletion, so deleting stops once the root
                    // is under the cap. The remaining candidates are still visited and skipped,
                    // and candidates are taken in the order collectCandidates gives.
                    if (DiagnosticsRotation.sizeOf(root) > 52363264L) {
                        DiagnosticsRotation.deleteAndCount(deleteCallback, deletedCount, failureCount, c.file)
                    }
                }
            }
        } catch (e: Throwable) {
            // An exception skips all later phases and adds one failure; counts already made are
            // kept.
            failureCount.element++
            Log.w("DiagnosticsRotation", "rotation degraded: ${e.message}")
        }

        // The size is measured even after a degraded run, so capSatisfied reflects the real state
        // of the disk.
        val afterSize = DiagnosticsRotation.sizeOf(root)
        return DiagnosticsRotationResult(
            rotationLastRunMs = rotNow,
            beforeBytes = beforeSizeBytes,
            afterBytes = afterSize,
            deletedCount = deletedCount.element,
            recoveredCount = recoveries.size,
            failureCount = failureCount.element,
            capSatisfied = afterSize <= 52363264L,
            recoveries = recoveries.toList()
        )
    }

    // ---- events ----

    fun emit(
        level: String,
        source: String,
        event: String,
        pid: Int? = null,
        code: Int? = null,
        subCode: Int? = null,
        payload: Map<String, Any?>?,
        name: String? = null,
        includeName: Boolean = true
    ) {
        // emit swallows every exception, so callers never see a diagnostics failure.
        try {
            if (code != null) lastCode = code
            if (subCode != null) lastSubCode = subCode
            if (pid != null) {
                lastPid = pid
                // The boot-relative elapsedRealtime clock is used so wall-clock changes do not
                // shift the process start time.
                if (event == "process_spawned" || event == "process_ready") {
                    lastProcessStartMs = SystemClock.elapsedRealtime()
                }
            }
            // An explicit name wins; otherwise use the per-pid name, falling back to the current one.
            val resolvedName = name ?: if (includeName) {
                // Resolution order: an explicit name, then the cached name for the pid, then
                // currentName. For example, pid 42 with no cache entry gets currentName; with
                // includeName false and no name, the event is written without a name.
                if (pid == null) currentName else pidNameCache[pid] ?: currentName
            } else null
            // A null payload is written as an empty map.
            writer.record(level, source, event, resolvedName, pid, code, subCode, null, payload.orEmpty())
            // The cache entry is removed only after recording, so the reap event itself still
            // carries the process name.
            if (pid != null && event == "process_reap_result") {
                pidNameCache.remove(pid)
            }
        } catch (e: Throwable) {
            Log.w("DiagnosticsManager", "emit failed: ${e.message}")
        }
    }

    // ---- public status ----

    fun getStatus(): Map<String, Any?> {
        // closed takes precedence, so a closed writer shows "paused" even if events were dropped.
        val health = when {
            writer.closed.get() -> "paused"
            writer.droppedCount > 0 -> "degraded"
            else -> "ok"
        }
        val writerStatus = mapOf(
            "status" to health,
            "eventsWritten" to writer.writtenCount,
            "eventsDropped" to writer.droppedCount,
            "queueDepth" to synchronized(writer.lock) { writer.pending.size },
            "lastSuccessfulWriteTimeMs" to writer.lastFlushMs.get(),
            "appRunId" to writer.appRunId,
            "installId" to writer.installId,
            "writerId" to writer.source
        )
        return mapOf(
            // Path summary: diagnostics directory.
            "path" to diagnosticsDir.absolutePath,
            "sizeBytes" to directorySize(diagnosticsDir),
            "retentionDays" to 7,
            "maxBytes" to (50 * 1024 * 1024).toLong(),
            // Maintenance fields for path status.
            "health" to (writerStatus["status"] ?: "unknown"),
            "installId" to installId,
            "appRunId" to runId,
            "eventsWritten" to writerStatus["eventsWritten"],
            "eventsDropped" to writerStatus["eventsDropped"],
            "rotationLastRun" to rotationResult.rotationLastRunMs,
            "rotationBeforeBytes" to rotationResult.beforeBytes,
            "rotationAfterBytes" to rotationResult.afterBytes,
            "rotationDeletedCount" to rotationResult.deletedCount,
            "rotationRecoveredCount" to rotationResult.recoveredCount,
            "rotationFailureCount" to rotationResult.failureCount,
            "rotationCapSatisfied" to rotationResult.capSatisfied
        )
    }

    // ---- internals ----

    /** SHA-256 hex hash of the canonical path, salted with the installId. */
    fun hashPath(path: String): String {
        val salt = installId
        // A blank path maps to "unknown" without touching the filesystem.
        if (path.isBlank()) return "unknown"
        return try {
            // canonicalPath resolves ".." segments and symbolic links, so different spellings of
            // the same file give the same hash.
            val canon = File(path).canonicalPath
            if (canon.isBlank()) return "unknown"
            val digest = java.security.MessageDigest.getInstance("SHA-256")
                .digest("$salt|$canon".toByteArray(StandardCharsets.UTF_8))
            "p_" + digest.joinToString("") { "%02x".format(it) }
        } catch (_: Throwable) {
            "unknown"
        }
    }

}
