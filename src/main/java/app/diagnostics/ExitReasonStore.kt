package app.diagnostics

import android.app.ApplicationExitInfo
import android.os.Build
import app.runtime.FileNameComparator
import app.engine.TaggedHolder
import exitreason.ExitReasonHelper
import java.io.File
import java.io.FileOutputStream

/**
 * Diff-based persistence for [RawExitInfo] entries.
 *
 * Uses a `seen` key file to track previously-recorded entries, preventing
 * duplicates across process restarts. The dedup key is:
 * `${timestamp}|${pid}|${reason}`.
 *
 * File layout under [dir]:
 * ```
 * exit_reasons.json   — mapped entries (max 20)
 * exit_seen           — dedup key set (one per line, trimmed)
 * ```
 *
 * @param dir       Working directory for exit reason files
 * @param threshold SDK level; nothing is recorded below 30
 * @param fetcher   Fetches up to the given number of recent exit reasons
 */
class ExitReasonStore(
    val dir: File,
    val threshold: Int,
    val fetcher: (Int) -> List<RawExitInfo>,
) {

    /** Applied to descriptions before they are capped. */
    val cache = TaggedHolder(15)

    /**
     * Diff-based exit reason recording.
     *
     * - Fetches up to 32 recent exit reasons
     * - Skips entries whose key is already listed in exit_seen
     * - Output: exit_reasons.json (max 20 entries)
     * - Below SDK 30: zero I/O — returns immediately
     * - If the fetch throws or returns nothing, no files are touched
     */
    @Suppress("TooGenericExceptionCaught")
    fun record() {
        // ApplicationExitInfo needs SDK 30 (R), so below it nothing is fetched or touched on disk.
        if (threshold < Build.VERSION_CODES.R) return

        // Fetch with separate catch for fetcher call
        val entries = try {
            fetcher(FETCH_LIMIT)
        } catch (_: Throwable) {
            // Returning before the lock leaves both files exactly as they were.
            return // fetcher threw — never modify existing record files
        }
        if (entries.isEmpty()) return

        // LOCK lives in the companion, so all instances in the process serialize the read, merge
        // and write of the same files.
        synchronized(LOCK) {
            val seen = readSeen()
            // An entry counts as new only if its timestamp, pid and reason key is absent from
            // exit_seen. Keys trimmed from the capped seen list can be recorded again.
            val newEntries = entries.filterNot { keyOf(it) in seen }
            val toRecord = newEntries.sortedWith(FileNameComparator(13))
            // Returning here also releases the lock. When nothing is new, neither file is
            // rewritten.
            if (toRecord.isEmpty()) return
            val records = toRecord.map { toMap(it) }
            try {
                val existingRecords = ExitReasonHelper.readPendingExitReasons(dir)
                // Existing records come first, so once 20 are stored, new records are cut off by
                // take. Their keys are still added to seen below.
                val merged = (existingRecords + records).take(MAX_ENTRIES)
                // writeSeen swallows its own errors, so this catch only covers reading,
                // serializing and writing the records file.
                ExitReasonHelper.writeAtomically(File(dir, FILE_EXITS), ExitReasonHelper.serializeExitReasons(merged))
                // Only update seen after successful write
                writeSeen(seen + toRecord.map { keyOf(it) })
            } catch (_: Throwable) {
                // Write failed — do NOT update exit_seen
                // Next cycle retries all new entries including this batch
            }
        }
    }

    /**
     * Convert a [RawExitInfo] to a map for JSON serialization.
     *
     * - processName and description are capped at 500 characters
     * - reasonName: unknown reason codes are named "REASON_$r"
     */
    @Suppress("CyclomaticComplexity")
    fun toMap(e: RawExitInfo): LinkedHashMap<String, Any?> {
        // Unknown codes become "REASON_" plus the number, e.g. 99 gives "REASON_99".
        val reasonNs = e.reason
        val reasonName = when (reasonNs) {
            ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
            ApplicationExitInfo.REASON_ANR -> "ANR"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_OTHER -> "OTHER"
            ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
            else -> "REASON_$reasonNs"
        }
        // Pair order here fixes the JSON key order. Description is sanitized first, so the 500 cap
        // applies to the sanitized text.
        val entries = arrayOf(
            "timestamp" to e.timestamp,
            "reason" to e.reason,
            "reasonName" to reasonName,
            "status" to e.status,
            "importance" to e.importance,
            "pss" to e.pss,
            "rss" to e.rss,
            "pid" to e.pid,
            "processName" to (e.processName ?: "").capStr(MAX_PROCESS_NAME),
            "description" to cache.sanitize(e.description ?: "").capStr(MAX_DESCRIPTION),
            "traceType" to e.traceType,
            "traceText" to e.traceText,
            "traceLength" to e.traceLength,
            "traceSha256" to e.traceSha256,
            "traceTruncated" to e.traceTruncated,
            "traceErrorClass" to e.traceErrorClass,
        )
        // linkedMapOf keeps insertion order, unlike a plain hash map.
        return linkedMapOf(*entries)
    }

    /** Caps the string at [maxLen] characters. */
    private fun String.capStr(maxLen: Int): String =
        this.take(maxLen)

    /** Read the dedup keys from the exit_seen file. */
    @Suppress("TooGenericExceptionCaught")
    fun readSeen(): List<String> {
        // A missing or unreadable file yields an empty list, so every fetched entry is then
        // treated as new.
        return try {
            val file = File(dir, FILE_SEEN)
            if (file.isFile) {
                // Blank lines are dropped and only the first 64 keys are kept.
                file.readLines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .take(MAX_SEEN)
            } else {
                emptyList()
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** Write dedup keys to the exit_seen file (sorted, max 64). */
    @Suppress("TooGenericExceptionCaught")
    fun writeSeen(seen: List<String>) {
        try {
            // Creates the directory if needed, since the file may be written before any records
            // file exists.
            dir.mkdirs()
            val sorted = seen.sortedWith(FileNameComparator(14)).take(MAX_SEEN)
            val file = File(dir, FILE_SEEN)
            // Opening without append replaces the whole file. Each key ends with a newline,
            // including the last.
            FileOutputStream(file).use { out ->
                out.write((sorted.joinToString("\n") + "\n").toByteArray(Charsets.UTF_8))
                out.flush()
                // Syncing forces the keys to storage, so a kill right after recording does not
                // re-record the batch.
                out.fd.sync()
            }
        } catch (_: Throwable) {
            // Failures are ignored
        }
    }

    companion object {
        /** Build a dedup key from a [RawExitInfo]. */
        fun keyOf(e: RawExitInfo): String =
            "${e.timestamp}|${e.pid}|${e.reason}"

        private const val FILE_EXITS = "exit_reasons.json"
        private const val FILE_SEEN = "exit_seen"
        /** Maximum entries kept in exit_reasons.json. */
        private const val MAX_ENTRIES = 20
        /** Maximum seen keys kept in exit_seen. */
        private const val MAX_SEEN = 64
        /** Maximum entries to fetch. */
        private const val FETCH_LIMIT = 32
        /** Maximum characters for processName field. */
        private const val MAX_PROCESS_NAME = 500
        /** Maximum characters for description field. */
        private const val MAX_DESCRIPTION = 500

        val LOCK = Any()

        /**
         * Records only exit reasons not previously seen; see [record].
         */
        @Suppress("TooGenericExceptionCaught")
        fun recordExitReasons(st: ExitReasonStore) = st.record()
    }
}
