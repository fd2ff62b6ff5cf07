/*
 * Builds one filtered JSON snapshot for an incident and stages it on disk as a synced temp file
 * next to its final name. Each call takes a component file name and a loosely typed argument map,
 * keeps only the keys allowed for that file, queues the filtered payload on the writer, then
 * writes pretty-printed UTF-8 JSON into a per-incident directory. The result carries the temp,
 * target and directory paths; the target file itself is not written here. Any thrown failure
 * deletes the temp file and yields null.
 */
package app.runtime

import android.system.Os
import android.system.OsConstants
import app.diagnostics.IncidentSnapshotWriter
import app.diagnostics.PreparedIncidentJson
import app.diagnostics.PreparedJsonPaths
import java.io.File
import java.util.UUID
import kotlin.Function0 as Task
import org.json.JSONObject

internal class IncidentWriteTask(
    private val writer: IncidentSnapshotWriter,
    private val fileName: String,
    private val args: Map<*, *>
): Task<PreparedIncidentJson?> {
    override fun invoke(): PreparedIncidentJson? {
        // Unknown file names return null before anything is queued or written.
        if (fileName !in IncidentSnapshotWriter.COMPONENT_FILES) return null
        // The incidentId entry goes into its own ordered map first, so the snapshot branches that
        // extend it keep incidentId ahead of their other keys.
        val incidentIdEntries = args.entries
            .filter { it.key == "incidentId" }
            .associateTo(linkedMapOf()) { it.key to it.value }
        // After the branch runs, every null value is dropped, so for example {incidentId: "a",
        // proxy: null} becomes {incidentId: "a"}.
        val payload = when (fileName) {
            "power_snapshot.json" ->
                incidentIdEntries.apply {
                    putAll(args.entries.filter { it.key in IncidentSnapshotWriter.POWER_KEYS }
                        .associateTo(linkedMapOf()) { it.key to it.value })
                }
            "incident.json" ->
                args.entries.filter { it.key in IncidentSnapshotWriter.INCIDENT_KEYS }
                    .associateTo(linkedMapOf()) { it.key to it.value }
            "network_snapshot.json" ->
                incidentIdEntries.apply {
                    putAll(args.entries.filter { it.key in IncidentSnapshotWriter.NETWORK_KEYS }
                        .associateTo(linkedMapOf()) { it.key to it.value })
                    // Nested objects are reduced to their own allow-list, not copied whole.
                    put(
                        "proxy",
                        IncidentSnapshotWriter.filterKeys(
                            args["proxy"],
                            IncidentSnapshotWriter.PROXY_KEYS
                        )
                    )
                    put(
                        "proxyProbe",
                        IncidentSnapshotWriter.filterKeys(
                            args["proxyProbe"],
                            IncidentSnapshotWriter.PROXY_PROBE_KEYS
                        )
                    )
                }
            "process_snapshot.json" ->
                incidentIdEntries.apply {
                    putAll(args.entries.filter { it.key in IncidentSnapshotWriter.PROCESS_KEYS }
                        .associateTo(linkedMapOf()) { it.key to it.value })
                    put(
                        "supervisorStat",
                        IncidentSnapshotWriter.filterKeys(
                            args["supervisorStat"],
                            IncidentSnapshotWriter.PROCESS_STAT_KEYS
                        )
                    )
                    put(
                        "claudeStat",
                        IncidentSnapshotWriter.filterKeys(
                            args["claudeStat"],
                            IncidentSnapshotWriter.PROCESS_STAT_KEYS
                        )
                    )
                }
            else -> emptyMap()
        }
            .filterValues { it != null }
        var temp: File? = null
        try {
            // The payload is queued before the id is checked, so payloads without a usable
            // incidentId still reach the queue even though no file is written for them.
            writer.queue.enqueue(payload)
            val incidentId = payload["incidentId"]?.toString()
                ?.takeIf { it.isNotEmpty() }
                ?: return null
            // Rejects ids that could leave incidentsDir or name a path, such as "..", "a/b" or one
            // holding a NUL character.
            if (!isSingleDirectoryName(incidentId)) return null
            val dir = File(writer.incidentsDir, incidentId)
            if (!dir.exists() && !dir.mkdirs()) return null
            val target = File(dir, fileName)
            // The leading dot and random UUID keep concurrent writes of the same file name from
            // sharing a temp file.
            val tempFile = File(dir, ".$fileName.${UUID.randomUUID()}.tmp")
            temp = tempFile
            tempFile.outputStream().use { out ->
                out.write(
                    (IncidentSnapshotWriter.toJsonValue(payload) as JSONObject)
                        .toString(2)
                        .toByteArray(Charsets.UTF_8)
                )
                // Forces the file contents to storage before the stream closes.
                out.fd.sync()
            }
            // Sync the directory so the new temp file entry is durable.
            val descriptor = Os.open(dir.absolutePath, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
            return PreparedIncidentJson(
                fileName,
                payload,
                PreparedJsonPaths(tempFile, target, dir)
            )
        } catch (t: Throwable) {
            // temp is set only once the temp name exists, so failures before that point have
            // nothing to delete.
            temp?.delete()
            return null
        }
    }

    private fun isSingleDirectoryName(name: String): Boolean =
        name != "." && name != ".." &&
            !name.contains('/') && !name.contains(File.separatorChar) &&
            !name.contains('\u0000')
}
