/*
 * Keeps each job's state as JSON files in its own directory under root: job.json for the record,
 * prepared.json for the identities of the output and partial files. Every file is written through
 * a temp file and a rename. Writing a terminal record triggers pruning of old terminal job
 * directories. Reads treat a missing or malformed file, or one with an unknown state, as absent
 * and return null instead of throwing.
 */
package app.transcode

import android.system.Os
import app.diagnostics.JsonParser
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Durable job records kept in per-job directories under a root directory. */
class JobStore(
    private val root: File,
    private val fileOps: FileOps
) {
    /**
     * Each character rejected by EncoderSession.isJobIdChar becomes '_', so ids that differ only
     * in rejected characters share a directory.
     */
    fun jobDirectory(jobId: String): File {
        val safe = buildString {
            for (ch in jobId) append(if (EncoderSession.isJobIdChar(ch)) ch else '_')
        }
        return File(root, safe)
    }

    /**
     * Records the paths with their inode and device numbers so deleteIfIdentityMatches and
     * isPreparedCurrent can later tell whether a path still names the same file; the job id is not
     * written.
     */
    fun writePrepared(publication: PreparedPublication) {
        val dir = jobDirectory(publication.jobId)
        dir.mkdirs()
        val json = JsonObject()
        json.put("outputPath", toJsonValue(publication.outputPath))
        json.put("outputInode", toJsonValue(publication.outputInode))
        json.put("outputDevice", toJsonValue(publication.outputDevice))
        json.put("partialPath", toJsonValue(publication.partialPath))
        json.put("partialInode", toJsonValue(publication.partialInode))
        json.put("partialDevice", toJsonValue(publication.partialDevice))
        val builder = StringBuilder()
        writeJson(json, builder)
        writeFileAtomically(File(dir, "prepared.json"), builder.toString() + "\n")
    }

    /**
     * Removes the path only if fileOps.statNoFollow still reports the recorded inode and device,
     * so a different file now at that path is left alone; a missing path or a failed remove is
     * ignored.
     */
    fun deleteIfIdentityMatches(inode: Long, device: Long, path: String) {
        val current = fileOps.statNoFollow(path) ?: return
        if (current.inode == inode && current.device == device) runCatching { Os.remove(path) }
    }

    /**
     * True when the file at outputPath is the partial file itself, matched by inode and device; an
     * inode of 0 never counts, so a record without one reads as not current.
     */
    fun isPreparedCurrent(publication: PreparedPublication): Boolean {
        val current = fileOps.statNoFollow(publication.outputPath) ?: return false
        return current.inode != 0L && current.inode == publication.partialInode &&
            current.device == publication.partialDevice
    }

    fun writeJob(job: JobRecord) {
        val dir = jobDirectory(job.jobId)
        dir.mkdirs()
        val json = JsonObject()
        json.put("jobId", toJsonValue(job.jobId))
        json.put("state", toJsonValue(job.state.wireName))
        json.put("op", toJsonValue(job.op.wireName))
        // The request is always stored as null, and readJob does not restore it either.
        json.put("request", JsonNull.value)
        json.put("outputPath", toJsonValue(job.outputPath ?: JsonNull.value))
        json.put("outputPublished", toJsonValue(job.outputPublished))
        json.put("updatedAtMs", toJsonValue(job.updatedAtMs))
        json.put("error", if (job.error != null) toJsonValue(job.error) else JsonNull.value)
        val builder = StringBuilder()
        writeJson(json, builder)
        writeFileAtomically(File(dir, "job.json"), builder.toString() + "\n")
        // Pruning runs only when a job reaches a terminal state, and it includes the record just
        // written.
        if (job.state.isTerminal()) cleanupTerminalJobs()
    }

    fun save(job: JobRecord) = writeJob(job)

    /**
     * Gathers the directories that hold readable terminal records; non-terminal records,
     * unreadable records and plain files are left untouched.
     */
    private fun cleanupTerminalJobs() {
        val now = System.currentTimeMillis()
        val retained = root.listFiles().orEmpty()
            .filter { it.isDirectory }
            .mapNotNull { directory ->
                val job = readJob(directory.name) ?: return@mapNotNull null
                if (!job.state.isTerminal()) return@mapNotNull null
                directory to job.updatedAtMs
            }
        // First pass deletes records older than seven days; an updatedAtMs of 0 never expires by
        // age.
        val expired = retained.filter { (_, updatedAt) -> updatedAt > 0 && now - updatedAt > TERMINAL_RETENTION_MS }
        expired.forEach { (directory, _) -> runCatching { directory.deleteRecursively() } }
        // Second pass keeps the 256 newest survivors and deletes the rest, so 300 unexpired
        // terminal jobs lose their 44 oldest. Failed deletes are ignored.
        retained
            .filterNot { it in expired }
            .sortedByDescending { (_, updatedAt) -> updatedAt }
            .drop(MAX_TERMINAL_JOB_RECORDS)
            .forEach { (directory, _) -> runCatching { directory.deleteRecursively() } }
    }

    fun readJob(jobId: String): JobRecord? {
        val file = File(jobDirectory(jobId), "job.json")
        if (!file.isFile) return null
        try {
            // A parse error, trailing text or a non-object value all end in null, through the
            // catch or the returns below.
            val parser = JsonParser(file.readText(Charsets.UTF_8), 1)
            val value = parser.readValue(0)
            parser.skipSpaces()
            if (!parser.end) {
                throw ProcessingException("trailing content after JSON value at offset ${parser.i}")
            }
            val root = value as? JsonObject ?: return null
            // An unrecognised state drops the whole record, while an unrecognised or missing op
            // falls back to ENCODE and a missing updatedAtMs falls back to 0.
            return JobRecord(
                jobId = root.string("jobId") ?: jobId,
                state = JobState.entries.firstOrNull { it.wireName == root.string("state") } ?: return null,
                op = ContentType.entries.firstOrNull { it.wireName == root.string("op") } ?: ContentType.ENCODE,
                requestSummary = null,
                outputPath = root.string("outputPath"),
                outputPublished = (root["outputPublished"] as? JsonBoolean)?.value ?: false,
                updatedAtMs = root.long("updatedAtMs") ?: 0L,
                error = (root["error"] as? JsonObject)?.toPlainMap()
            )
        } catch (e: Exception) {
            // Unreadable or malformed records are treated as missing.
        }
        return null
    }

    companion object {
        /**
         * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        private const val TERMINAL_RETENTION_MS = 7L * 24 * 60 * 60 * 1000
        private const val MAX_TERMINAL_JOB_RECORDS = 256

        /**
         * Both paths are required. Missing identity numbers become 0, and isPreparedCurrent
         * rejects an inode of 0. The file carries no job id, so the result's is empty.
         */
        fun parsePreparedJob(root: JsonObject): PreparedPublication? {
            val outputPath = root.string("outputPath") ?: return null
            val partialPath = root.string("partialPath") ?: return null
            return PreparedPublication(
                jobId = "",
                outputPath = outputPath,
                outputInode = root.long("outputInode") ?: 0L,
                outputDevice = root.long("outputDevice") ?: 0L,
                partialPath = partialPath,
                partialInode = root.long("partialInode") ?: 0L,
                partialDevice = root.long("partialDevice") ?: 0L
            )
        }

        /**
         * Writes to a sibling .tmp file and renames it over the target atomically, so a reader
         * sees either the old content or the new content, whole.
         */
        fun writeFileAtomically(file: File, json: String) {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            try {
                tmp.writeText(json)
                Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (e: Exception) {
                // If the temp write or the atomic move fails, it writes the target in place and
                // then removes any leftover temp file; an exception from this write propagates.
                file.writeText(json)
                runCatching { tmp.delete() }
            }
        }
    }
}
