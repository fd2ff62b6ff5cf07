/*
 * Writes crash, caught-exception and breadcrumb diagnostics as JSON files under logDir, and does
 * nothing while logDir is null. A crash record is sized by fitToLimit and replaces a single file.
 * Caught exceptions and breadcrumbs are appended as one JSON line each by appendRecord, which
 * keeps a bounded tail and rewrites the whole file through writeAtomically. Free text passes
 * through sanitize, and breadcrumb fields pass through filterFields before serialization. The
 * shared lock serializes these file rewrites, and recoverLastCrash renames a pending crash file to
 * an .acked name under that lock.
 */
package app.diagnostics

import android.os.Build
import app.engine.TaggedHolder
import app.json.Logger
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object DiagnosticsRecorder {
    /**
     * Target directory for every file; each recording method returns at once while it is null, and
     * recoverLastCrash then returns true.
     */
    @Volatile var logDir: File? = null

    /**
     * Cap on one ndjson line, enforced by toBoundedJson.
     */
    private const val MAX_RECORD_BYTES = 2_048
    /**
     * Cap on the serialized crash record, enforced by fitToLimit.
     */
    private const val MAX_CRASH_BYTES  = 65_536
    private const val MAX_STACK_FRAMES = 60
    private const val MAX_CAUSES      = 3

    /**
     * A lowercase letter followed by up to 47 lowercase letters, digits or underscores, so a phase
     * is 1 to 48 characters.
     */
    @JvmField
    val PHASE_PATTERN = Regex("^[a-z][a-z0-9_]{0,47}$")
    /**
     * A letter followed by up to 31 letters, digits or underscores.
     */
    val KEY_PATTERN   = Regex("^[a-zA-Z][a-zA-Z0-9_]{0,31}$")
    /**
     * Up to 48 characters from letters, digits and _.:-; the empty string also matches.
     */
    val VALUE_PATTERN = Regex("^[A-Za-z0-9_.:-]{0,48}$")

    /**
     * Taken by appendRecord, the crash write and recoverLastCrash. It is reentrant, so the thread
     * that holds it can take it again.
     */
    val lock        = ReentrantLock()
    /**
     * Used by sanitize through normalize and by filterFields through containsSecret.
     */
    val pool        = TaggedHolder(15)
    @Volatile var appVersion = "unknown"

    /**
     * Builds the crash record with its text fields sanitized or cut to 200 characters, serializes
     * it with fitToLimit, and overwrites last_jvm_crash.json with it.
     */
    @JvmStatic
    fun recordCrash(throwable: Throwable, tag: String, thread: String?) {
        val dir = logDir ?: return
        try {
            val record = linkedMapOf<String, Any?>(
                "tag"            to sanitize(tag).take(200),
                "threadName"     to sanitize(thread ?: Thread.currentThread().name).take(200),
                "exceptionClass" to throwable::class.java.name.take(200),
                "message"        to sanitize(throwable.message ?: ""),
                "stack"          to buildStackTrace(throwable),
                "causes"         to buildCauses(throwable),
                "timestampMs"    to System.currentTimeMillis(),
                "appVersion"     to appVersion.take(200),
                "sdkInt"         to Build.VERSION.SDK_INT,
                "manufacturer"   to (Build.MANUFACTURER ?: "unknown").take(200),
                "model"          to (Build.MODEL ?: "unknown").take(200),
            )
            val content = fitToLimit(record)
            val crashFile = File(dir, "last_jvm_crash.json")
            // Waits at most 500 ms rather than blocking. On timeout the fallback uses its own temp
            // name, so it cannot clash with the .tmp file a concurrent writeFile of the same
            // target uses.
            val acquired = lock.tryLock(500, TimeUnit.MILLISECONDS)
            if (acquired) {
                try { writeFile(crashFile, content) } finally { lock.unlock() }
            } else {
                // The lock may be held by the crashing thread; write without it.
                writeAtomically(crashFile, content, "last_jvm_crash.json.fatal.tmp")
            }
        } catch (_: Throwable) {}
    }

    /**
     * Appends a record without a stack to caught.ndjson, which keeps the newest 50 lines.
     */
    @JvmStatic
    fun recordCaught(tag: String, throwable: Throwable) {
        val dir = logDir ?: return
        try {
            val record = linkedMapOf<String, Any?>(
                "tag"            to sanitize(tag),
                "exceptionClass" to throwable::class.java.name,
                "message"        to sanitize(throwable.message ?: ""),
                "timestampMs"    to System.currentTimeMillis(),
            )
            appendRecord(File(dir, "caught.ndjson"), record, 50)
        } catch (_: Throwable) {}
    }

    /**
     * Appends to breadcrumbs.ndjson, which keeps the newest 64 lines.
     */
    @JvmStatic
    fun leaveBreadcrumb(phase: String, fields: Map<String, Any?>) {
        val dir = logDir ?: return
        try {
            // An invalid phase is never written. A phase_rejected record that holds only the
            // phase's length and emptiness is written in its place.
            if (!PHASE_PATTERN.matches(phase)) {
                val rejectedRecord = buildRejectedRecord(phase)
                appendRecord(File(dir, "breadcrumbs.ndjson"), rejectedRecord, 64)
                return
            }
            val record = linkedMapOf<String, Any?>(
                "phase" to phase,
                "timestampMs" to System.currentTimeMillis(),
            )
            val filtered = filterFields(fields)
            // The fields key is left out when nothing survives filtering, for example when every
            // key fails KEY_PATTERN.
            if (filtered.isNotEmpty()) {
                record["fields"] = filtered
            }
            appendRecord(File(dir, "breadcrumbs.ndjson"), record, 64)
        } catch (_: Throwable) {}
    }

    /**
     * Returns true when no crash file is pending or it was moved to last_jvm_crash.json.acked, and
     * false when the move fails or anything throws.
     */
    @JvmStatic
    fun recoverLastCrash(): Boolean {
        val dir = logDir ?: return true
        return try {
            lock.withLock {
                val crash = File(dir, "last_jvm_crash.json")
                if (!crash.exists()) return@withLock true
                val acked = File(dir, "last_jvm_crash.json.acked")
                // This return leaves recoverLastCrash directly from the inline withLock lambda,
                // and withLock still releases the lock.
                if (crash.renameTo(acked)) return true
                // Rename failed: copy the contents over, then remove the original.
                try {
                    val bytes = crash.readBytes()
                    FileOutputStream(acked).use { fos -> fos.write(bytes); fos.flush(); fos.fd.sync() }
                    try { crash.delete() } catch (_: Throwable) {}
                    // The result is true only if the original is gone. Otherwise the copy stays
                    // but false is returned, so a later call retries and overwrites the copy.
                    !crash.exists()
                } catch (_: Throwable) { false }
            }
        } catch (_: Throwable) { false }
    }

    /**
     * Parses the last maxRecords lines of dir/fileName. A line that fails to parse or is not a map
     * is skipped, and a missing file or any read error gives an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun readRecords(maxRecords: Int, dir: File, fileName: String): List<Map<String, Any?>> {
        return try {
            val file = File(dir, fileName)
            if (!file.isFile) return emptyList()
            // A negative maxRecords counts as 0 and yields an empty list.
            val lines = file.readLines().takeLast(if (maxRecords < 0) 0 else maxRecords)
            lines.mapNotNull { line ->
                try {
                    JsonParser(line, 0).readLooseValue() as? Map<String, Any?>
                } catch (_: Throwable) { null }
            }
        } catch (_: Throwable) { emptyList() }
    }

    /**
     * Keeps only the rejected phase's length and emptiness; a 60-character phase gives
     * rejectedLength 60 and empty false.
     */
    fun buildRejectedRecord(phase: String): LinkedHashMap<String, Any?> {
        val fields = linkedMapOf<String, Any?>(
            "rejectedLength" to phase.length,
            "empty" to phase.isEmpty(),
        )
        return linkedMapOf<String, Any?>(
            "phase" to "phase_rejected",
            "timestampMs" to System.currentTimeMillis(),
            "fields" to fields,
        )
    }

    /**
     * Keeps at most 12 entries in input order, and keys that fail KEY_PATTERN are skipped without
     * counting toward the 12. Booleans and numbers pass unchanged, and strings pass only if they
     * match VALUE_PATTERN and pool.containsSecret is false. Anything else, including null, is
     * stored as <dropped> under its key.
     */
    fun filterFields(fields: Map<String, Any?>): LinkedHashMap<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        var count = 0
        for ((key, value) in fields) {
            if (count >= 12) break
            if (!KEY_PATTERN.matches(key)) continue
            val safe = when (value) {
                is Boolean, is Number -> value
                is String -> {
                    if (VALUE_PATTERN.matches(value) && !pool.containsSecret(value)) {
                        value
                    } else {
                        "<dropped>"
                    }
                }
                else -> "<dropped>"
            }
            result[key] = safe
            count++
        }
        return result
    }

    /**
     * Under the lock, reads the existing lines, drops blank ones, keeps the newest maxRecords-1,
     * adds the new serialized record and rewrites the whole file.
     */
    fun appendRecord(file: File, record: LinkedHashMap<String, Any?>, maxRecords: Int) {
        lock.withLock {
            val existing = if (file.isFile) {
                runCatching { file.readLines() }.getOrDefault(emptyList()).filter { it.isNotBlank() }
            } else emptyList()
            // For example, maxRecords 64 with 70 existing lines keeps the last 63, so the file
            // ends with 64 lines.
            val trimmed = if (existing.size >= maxRecords) existing.takeLast(maxRecords - 1) else existing
            val newLine = toBoundedJson(record)
            val newLines = ArrayList<String>(trimmed.size + 1).apply {
                addAll(trimmed)
                add(newLine)
            }
            // Drop the oldest lines until the file fits in 128 KiB, keeping at least one.
            var totalBytes = newLines.sumOf { line -> utf8Length(line) + 1 }
            // Each line counts its UTF-8 bytes plus one for its newline. Lines are dropped from
            // the front, and the newest line is always kept.
            val result = if (totalBytes > 131_072) {
                val dq = ArrayDeque(newLines)
                while (dq.size > 1 && totalBytes > 131_072) {
                    totalBytes -= utf8Length(dq.removeFirst()) + 1
                }
                dq.toList()
            } else {
                newLines
            }
            writeFile(file, result.joinToString("\n") + "\n")
        }
    }

    /**
     * Writes the content to tmpFileName beside the target, syncs it, then renames it over the
     * target. If the rename fails, it writes and syncs the target directly and deletes the temp
     * file.
     */
    fun writeAtomically(file: File, content: String, tmpFileName: String) {
        file.parentFile?.mkdirs()
        val tmpFile = File(file.parentFile, tmpFileName)
        FileOutputStream(tmpFile).use { fos ->
            fos.write(content.toByteArray(Charsets.UTF_8))
            fos.flush()
            fos.fd.sync()
        }
        if (!tmpFile.renameTo(file)) {
            FileOutputStream(file).use { fos ->
                fos.write(content.toByteArray(Charsets.UTF_8))
                fos.flush()
                fos.fd.sync()
            }
            try { tmpFile.delete() } catch (_: Throwable) {}
        }
    }

    fun writeFile(file: File, content: String) {
        // The temp name is the file name plus .tmp, for example caught.ndjson.tmp.
        writeAtomically(file, content, file.name + ".tmp")
    }

    /**
     * Formats at most 60 frames as Class.method(File:line), using Unknown for a missing file name
     * and ? for a negative line number.
     */
    fun buildStackTrace(throwable: Throwable): List<String> =
        (throwable.stackTrace.let { if (it.size > MAX_STACK_FRAMES) it.take(MAX_STACK_FRAMES) else it.toList() })
            .map { frame ->
                frame.className.take(200) + "." +
                frame.methodName.take(200) + "(" +
                (frame.fileName ?: "Unknown").take(200) + ":" +
                (if (frame.lineNumber >= 0) frame.lineNumber.toString() else "?") + ")"
            }

    /**
     * Walks the cause chain, starting below the throwable itself, for at most 3 entries. The
     * identity set stops the walk when a cause repeats, as in a cycle.
     */
    fun buildCauses(throwable: Throwable): List<Map<String, Any?>> {
        val causes = mutableListOf<Map<String, Any?>>()
        val seen   = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var cause: Throwable? = throwable.cause
        while (cause != null && causes.size < MAX_CAUSES && seen.add(cause)) {
            causes += linkedMapOf<String, Any?>(
                "exceptionClass" to cause::class.java.name.take(200),
                "message"        to sanitize(cause.message ?: ""),
            )
            cause = cause.cause
        }
        return causes
    }

    /**
     * Unlike the crash record, these values are not truncated, and they include the build
     * fingerprint.
     */
    @JvmStatic
    fun deviceInfo(): Map<String, Any?> = mapOf(
        "sdkInt"       to Build.VERSION.SDK_INT,
        "manufacturer" to (Build.MANUFACTURER ?: "unknown"),
        "model"        to (Build.MODEL        ?: "unknown"),
        "fingerprint"  to (Build.FINGERPRINT  ?: "unknown"),
    )

    // Shortens the stack until the crash record fits; falls back to a summary record.
    fun fitToLimit(record: LinkedHashMap<String, Any?>): String {
        var json  = StringBuilder().also { Logger.appendJson(it, record) }.toString()
        val stack = (record["stack"] as? List<*>) ?: emptyList<Any>()
        var count = stack.size
        // Each pass removes the last frame, writes the shorter list back into the caller's record,
        // and reserializes. A 60-frame stack can take up to 60 passes.
        while (utf8Length(json) > MAX_CRASH_BYTES && count > 0) {
            count--
            record["stack"] = stack.take(count)
            json = StringBuilder().also { Logger.appendJson(it, record) }.toString()
        }
        // The summary below is reached only when the record with no frames at all still exceeds
        // the cap.
        if (utf8Length(json) <= MAX_CRASH_BYTES) return json
        val reduced = linkedMapOf<String, Any?>(
            "exceptionClass" to (record["exceptionClass"]?.toString() ?: "unknown").take(200),
            "messageHead"    to (record["message"]?.toString() ?: "").take(200),
            "timestampMs"    to (record["timestampMs"] ?: System.currentTimeMillis()),
            "truncated"      to true,
        )
        return StringBuilder().also { Logger.appendJson(it, reduced) }.toString()
    }

    /**
     * Tries the full record, then the record without fields, then a minimal record. It returns the
     * first one that fits in 2048 UTF-8 bytes, and the minimal one is returned without a size
     * check.
     */
    fun toBoundedJson(record: LinkedHashMap<String, Any?>): String {
        val full = StringBuilder().also { Logger.appendJson(it, record) }.toString()
        if (utf8Length(full) <= MAX_RECORD_BYTES) return full

        val noFields = record.filterKeys { it != "fields" }
        val medium  = StringBuilder().also { Logger.appendJson(it, noFields) }.toString()
        if (utf8Length(medium) <= MAX_RECORD_BYTES) return medium

        // A record with no phase, such as one from recordCaught, gets the phase value truncated.
        val minimal = linkedMapOf<String, Any?>(
            "phase" to (record["phase"]?.toString()?.take(48) ?: "truncated"),
            "timestampMs" to ((record["timestampMs"] as? Number) ?: System.currentTimeMillis()),
            "truncated"    to true,
        )
        return StringBuilder().also { Logger.appendJson(it, minimal) }.toString()
    }

    /**
     * Normalizes the text through pool, replaces URI matches with <uri> before path matches with
     * <path>, then cuts the result to 300 characters.
     */
    fun sanitize(text: String): String =
        pool.normalize(text).let { s ->
            if (s.isEmpty()) s else
                PathPatterns.PATH_PATTERN.replace(PathPatterns.URI_PATTERN.replace(s, "<uri>"), "<path>")
        }.take(300)

    /**
     * Counts encoded bytes rather than chars, so é counts as 2.
     */
    fun utf8Length(s: String): Int = s.toByteArray(Charsets.UTF_8).size
}
