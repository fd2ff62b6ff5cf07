package app.diagnostics

import app.engine.TaggedHolder
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Incident snapshot helper: keeps only the allowed fields of each snapshot component
 * and emits them as `native_incident` diagnostic events. Snapshots live under the
 * `incidents` directory of the diagnostics directory.
 */
class IncidentSnapshotWriter(
    val manager: DiagnosticsManager,
) {
    companion object {
        // 各 snapshot component 对应的文件名。
        val COMPONENT_FILES: Set<String> =
            setOf("incident.json", "network_snapshot.json", "process_snapshot.json", "power_snapshot.json")

        // 各 snapshot 允许写出的字段。
        val INCIDENT_KEYS = setOf(
            "incidentId", "trigger", "turnId", "partial", "durable", "phase",
            "durationMs", "durationScope", "durabilityScope", "componentCount", "appRunId", "unavailableComponents",
        )
        /**
         * Allow-lists: any key not listed here is dropped before a snapshot field is emitted.
         */
        val NETWORK_KEYS = setOf("transport", "internet", "validated", "vpn", "metered")
        val PROXY_KEYS = setOf("configured", "type", "hostClass", "port", "exclusionCount", "hasLocalhost")
        val PROXY_PROBE_KEYS = setOf("endpointReachable", "latencyMs", "errorClass")
        val PROCESS_KEYS = setOf(
            "incidentId", "supervisorPid", "claudePid", "processGeneration",
            "processStartElapsedMs", "supervisorAlive", "claudeAlive", "uptimeMs",
        )
        val PROCESS_STAT_KEYS = setOf("state", "cpuTicks", "rssKb")
        val POWER_KEYS = setOf("incidentId", "interactive", "deviceIdle", "powerSave")

        /**
         * Filter a raw value to keys in [allowed].  Returns `null` if [value] isn't a [Map]
         * (caller decides whether to skip the emit).
         */
        @Suppress("UNCHECKED_CAST")
        fun filterKeys(
            value: Any?,
            allowed: Set<String>,
        ): LinkedHashMap<String, Any?>? {
            val src = (value as? Map<String, Any?>) ?: return null
            // Keeps the source iteration order; an empty or unmatched map yields an empty map, not
            // null, so the caller still emits.
            val out = LinkedHashMap<String, Any?>()
            for ((k, v) in src) {
                if (k in allowed) out[k] = v
            }
            return out
        }

        /**
         * Converts a value into a JSON-compatible form: maps and lists become nested
         * JSONObject/JSONArray, booleans, numbers and strings pass through, anything
         * else becomes its toString().
         */
        @Throws(JSONException::class)
        fun toJsonValue(value: Any?): Any {
            return when (value) {
                // JSONObject.NULL keeps the key present, whereas putting a plain null removes it.
                null -> JSONObject.NULL
                is JSONObject -> value
                is Map<*, *> ->
                    JSONObject().apply {
                        for ((k, v) in value) {
                            put(k.toString(), toJsonValue(v))
                        }
                    }
                is List<*> ->
                    JSONArray().apply {
                        for (item in value) put(toJsonValue(item))
                    }
                is Boolean, is Number, is String -> value
                else -> value.toString()
            }
        }
    }
    val queue = TaggedHolder(15)
    val incidentsDir: File = File(manager.diagnosticsDir, "incidents")

    fun deletePrepared(prepared: PreparedIncidentJson) {
        // Only the temp file is removed; the target file is left alone, and a failed delete is
        // ignored.
        prepared.paths.tempFile.delete()
    }

    fun emitEvent(
        event: String,
        turnId: String?,
        incidentId: String,
        payload: Map<String, Any?>,
    ): Boolean {
        // incident_started 记为 error，snapshot_component_failed 记为 warn，其余为 info。
        val finalLevel =
            when (event) {
                "incident_started" -> "error"
                "snapshot_component_failed" -> "warn"
                else -> "info"
            }
        return manager.writer.record(
            level = finalLevel,
            layer = "native_incident",
            event = event,
            turnId = turnId,
            incidentId = incidentId,
            fields = payload,
        )
    }

    fun emitNetworkSnapshot(
        componentId: String,
        turnId: String?,
        incidentId: String,
        fields: Map<String, Any?>,
    ): Boolean {
        // 只有 "network" component 会拆成事件：裁剪后的字段作为 active_network_snapshot
        // emit；含 "proxy" 时额外 emit proxy_snapshot；含 "proxyProbe" 时再 emit
        // proxy_probe。任一 emit 失败则返回 false。
        if (componentId == "network") {
            val network = LinkedHashMap<String, Any?>()
            for ((k, v) in fields) {
                if (k in NETWORK_KEYS) network[k] = v
            }
            // Emitted even when no network key matches, with an empty payload.
            var ok = emitEvent(
                event = "active_network_snapshot",
                turnId = turnId,
                incidentId = incidentId,
                payload = network,
            )

            // 逐字段裁剪：只留下安全字段；emit 失败视为整体失败
            val proxy = filterKeys(fields["proxy"], PROXY_KEYS)
            if (proxy != null) {
                // The emit is placed before && ok so it still runs after an earlier failure;
                // reversing the operands would skip it.
                ok = emitEvent(
                    event = "proxy_snapshot",
                    turnId = turnId,
                    incidentId = incidentId,
                    payload = proxy,
                ) && ok
            }

            // proxyProbe 作为独立的 proxy_probe 事件发出，不并入 proxy_snapshot。
            val proxyProbe = filterKeys(fields["proxyProbe"], PROXY_PROBE_KEYS) ?: return ok
            // When proxyProbe is absent or not a map, the result of the earlier emits is returned.
            return emitEvent(
                event = "proxy_probe",
                turnId = turnId,
                incidentId = incidentId,
                payload = proxyProbe,
            ) && ok
        }
        // Any component other than network emits nothing and reports success.
        return true
    }
}
