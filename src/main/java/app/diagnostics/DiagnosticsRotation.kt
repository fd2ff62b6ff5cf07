/*
 * Builds the deletion order for a diagnostics base directory, repairs newline-delimited JSON files
 * whose last record is broken, and provides delete, size and recovery-reference helpers.
 * collectCandidates orders entries by priority and then by oldest modification time, and calls
 * isCriticalIncident to lift critical incident directories to priority 4. truncateCorrupt shortens
 * a file in place and reports the bytes removed, which writeRecoveryRef can store as a JSON
 * reference file. deleteAndCount adds to counters the caller owns, so one pair of counters can
 * total a whole pass.
 */
package app.diagnostics

import app.storage.FileSizeTracker
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Ordered rotation candidates for app-private diagnostics, lowest priority
 * first: recovery references and temp files → reports → events →
 * phone-use files and non-critical incidents → critical incidents.
 */
internal object DiagnosticsRotation {

    /**
     * An incident counts as critical when its trigger is in this set, even if its severity is not
     * "critical".
     */
    val criticalTriggers = setOf(
        "unexpected_exit", "process_unexpected_exit", "watchdog_timeout", "reap_residual")

    /**
     * Takes only the direct children of each subdirectory; a missing subdirectory adds nothing.
     */
    fun collectCandidates(base: File): List<Candidate> {
        val result = ArrayList<Candidate>()
        fun add(dir: String, prio: Int, pathClass: String) {
            // listFiles returns null when the path is missing or is not a directory; that case
            // becomes an empty array.
            var kids = File(base, dir).listFiles()
            if (kids == null) kids = arrayOf()
            for (k in kids) result.add(Candidate(k, prio, pathClass))
        }
        // Both recovery references and temp files share priority 0, so modification time decides
        // the order between them.
        add("recovery_refs", 0, "recovery_ref")
        add("export_tmp", 0, "temporary")
        add("reports", 1, "report")
        add("events", 2, "events")
        add("phoneuse", 3, "phoneuse")
        // Only directories under incidents become candidates; plain files there are ignored.
        for (dir in listIncidentDirs(File(base, "incidents"))) {
            val critical = isCriticalIncident(dir)
            // Non-critical incidents share priority 3 with phone-use files.
            result.add(Candidate(dir, if (critical) 4 else 3, "incident"))
        }
        // Ties on priority and time fall to pathClass and then to name, e.g. two priority-3
        // entries with the same time put "incident" before "phoneuse".
        return result.sortedWith(compareBy<Candidate>(
            { a: Candidate -> a.priority }, { a: Candidate -> a.file.lastModified() },
            { a: Candidate -> a.pathClass }, { a: Candidate -> a.file.name }))
    }

    fun listIncidentDirs(dir: File): ArrayList<File> {
        var kids = dir.listFiles()
        if (kids == null) kids = arrayOf()
        val out = ArrayList<File>()
        for (k in kids) {
            if (k.isDirectory) out.add(k)
        }
        return out
    }

    /**
     * Any failure, such as a missing incident.json or bad JSON, counts as not critical; a missing
     * key reads as an empty string and so does not match.
     */
    fun isCriticalIncident(dir: File): Boolean = runCatching {
        val meta = org.json.JSONObject(File(dir, "incident.json").readText(Charsets.UTF_8))
        meta.optString("severity") == "critical" ||
            criticalTriggers.contains(meta.optString("trigger"))
    }.getOrDefault(false)

    /**
     * Recover one newline-delimited-JSON file: validate every non-blank line
     * and, when the last one is invalid, truncate the file after the last
     * valid line.
     */
    fun truncateCorrupt(src: File, name: String): DiagnosticRecoveryResult {
        // A missing or empty file returns an unchanged result with zero counters.
        if (!src.exists() || src.length() == 0L) {
            return DiagnosticRecoveryResult(false, name, 0, 0)
        }
        val originalLength = src.length()
        return try {
            val bytes = src.readBytes()
            val fullLineEnds = ArrayList<Int>()
            var sawData = false
            var lastValid = false
            var lineStart = 0
            var i = 0
            // Runs one step past the last byte, so a final line with no trailing newline is still
            // checked.
            while (i <= bytes.size) {
                if (i == bytes.size || bytes[i] == '\n'.code.toByte()) {
                    // Trimming a trailing carriage return lets CRLF files validate the same as LF
                    // files.
                    val raw = String(bytes.copyOfRange(lineStart, i), Charsets.UTF_8)
                        .trimEnd('\r')
                    if (raw.isNotBlank()) {
                        sawData = true
                        val valid = runCatching {
                            val t = org.json.JSONTokener(raw)
                            val value = t.nextValue()
                            // Valid only if the line is one JSON object with nothing after it:
                            // {"a":1} passes, while [1] and {"a":1} x fail.
                            value is org.json.JSONObject && t.nextClean().code == 0
                        }.getOrDefault(false)
                        // Only the latest non-blank line decides whether a repair is needed.
                        lastValid = valid
                        if (valid) {
                            // The stored end includes the newline, or is the file length for a
                            // final line without one.
                            fullLineEnds.add(if (i < bytes.size) i + 1 else i)
                        }
                    }
                    lineStart = i + 1
                }
                i++
            }
            // Invalid lines in the middle stay when the last line is valid, e.g. valid, invalid,
            // valid leaves the file untouched.
            if (!sawData || lastValid) {
                return DiagnosticRecoveryResult(false, name, 0, 0)
            }
            // Keep everything up to the end of the last valid line; with no
            // valid line the file is truncated to zero bytes.
            val keepLength = fullLineEnds.lastOrNull()?.toLong() ?: 0L
            java.io.RandomAccessFile(src, "rw").use { it.setLength(keepLength) }
            DiagnosticRecoveryResult(true, name, originalLength - keepLength, 0)
        } catch (t: Throwable) {
            android.util.Log.w("DiagnosticsRotation", "recovery failed for $name: ${t.message}")
            DiagnosticRecoveryResult(false, name, 0, 1)
        }
    }

    /**
     * A missing target counts as neither deleted nor failed; a partial recursive delete counts as
     * a failure.
     */
    fun deleteAndCount(
        tracker: FileSizeTracker, deleted: Ref.IntRef, failures: Ref.IntRef, target: File
    ) {
        try {
            if (!target.exists()) return
            if (target.deleteRecursively()) {
                deleted.element++
            } else {
                failures.element++
            }
        } catch (t: Throwable) {
            failures.element++
            android.util.Log.w("DiagnosticsRotation", "rotation delete failed: ${t.message}")
        }
    }

    /**
     * Sums file lengths recursively; a missing or unlistable entry, or any error, counts as 0.
     */
    fun sizeOf(f: File): Long {
        return try {
            when {
                !f.exists() -> 0L
                f.isFile -> f.length()
                else -> (f.listFiles() ?: arrayOf()).sumOf(::sizeOf)
            }
        } catch (_: Throwable) {
            0L
        }
    }

    fun writeRecoveryRef(
        refsDir: File, r: DiagnosticRecoveryResult, now: Long, seq: Int
    ): Boolean = try {
        val json = org.json.JSONObject()
            .put("pathClass", r.pathClass)
            .put("truncatedBytes", r.truncatedBytes)
            .put("recoveredAtMs", now)
            .put("expiresAtMs", now + 86_400_000L)
        // Including both the time and the sequence number keeps names distinct when several
        // references are written in the same millisecond.
        val refFile = File(refsDir, "recovery_${now}_$seq.json")
        refFile.writeText(json.toString())
        // Setting the modification time to now makes rotation order the reference by its recovery
        // time.
        refFile.setLastModified(now)
        true
    } catch (t: Throwable) {
        android.util.Log.w("DiagnosticsRotation", "recovery reference write failed: ${t.message}"); false
    }
}
