/*
 * Filters telemetry event fields against a per-event whitelist and sanitizes the values that
 * remain. filterFields looks up the schema for the event name, falling back to commonKeys, and
 * drops every key outside it. Each surviving value is passed through sanitizeValue, which cuts
 * strings to 1024 characters and recurses into lists and maps. maps_location_refresh values get
 * one more step: anything not an integer, boolean or short plain token becomes "other". The object
 * holds no mutable state, so the schemas and commonKeys sets are only read.
 */
package app.diagnostics

import java.util.regex.Pattern

/**
 * 遥测字段白名单过滤器。
 *
 * - 每个 eventType 有独立的白名单字段 schema。
 * - 严格拒绝不在白名单内的字段。
 * - 未知 eventType 使用通用字段 reason / errorClass / errorCode 等作为白名单。
 */
object TelemetryFieldFilter {

    /** 通用允许字段，用于没有独立 schema 的事件。 */
    val commonKeys = setOf(
        "reason",
        "errorClass",
        "errorCode",
        "durationMs",
        "count",
        "bytes",
        "success",
        "messageSanitized",
    )

    /**
     * 每个 eventType 独立的白名单 schema。
     * key = eventType 字符串，value = 该事件允许的全部字段。
     */
    val schemas: Map<String, Set<String>> = mapOf(
        // 启动性能
        "app_start" to setOf("appVersion", "buildNumber", "androidApi", "abi", "deviceModel", "schemaVersion"),
        "maps_location_refresh" to setOf(
            "trigger", "outcome", "permission", "backend",
            "serviceCheckOutcome", "serviceCheckMsBucket",
            "source", "fixMsBucket", "accuracyBucket", "cacheOutcome", "cacheAgeBucket", "cacheReadMsBucket",
            "currentOutcome", "amapOutcome", "amapErrorCode", "amapLocationType", "amapMsBucket",
            "gpsOutcome", "gpsMsBucket", "chainSource",
        ),

        // 进程生命周期
        "process_start_requested" to setOf("startReason", "projectHash", "providerType"),
        "process_launch_precondition_failed" to setOf("reason"),
        "resume_session_dead" to setOf("providerId", "recovered"),
        "process_spawned" to setOf("supervisorPid", "generation"),
        "process_child_discovered" to setOf("claudePid", "discoverDurationMs"),
        "process_ready" to setOf("generation"),
        "process_start_result" to setOf("attemptId", "ok", "code", "stage", "durationMs", "tierRequested", "slotOwner", "retries"),
        "process_heartbeat" to setOf("claudePid", "alive", "processState", "cpuTicksDelta", "rssKb"),
        "process_heartbeat_stopped" to setOf("reason", "claudePid"),
        "process_stdout_read" to setOf("bytes", "lineClass", "count", "aggregated", "firstClass", "lastClass", "scope", "discreteCount"),
        "process_stderr_read" to setOf("bytes", "errorClass", "count", "aggregated"),
        "process_wait_returned" to setOf("exitCode", "expected"),
        "claude_usage_fetch" to setOf("outcome", "exitCode", "errorClass", "httpStatus", "durationMs", "lockWaitMs"),
        "claude_usage_snapshot_read" to setOf("outcome", "ageMs"),
        "claude_usage_parse" to setOf("outcome"),
        "claude_usage_result" to setOf("state", "source"),
        "claude_usage_live" to setOf("outcome", "durationMs"),
        "process_stop_requested" to setOf("actor", "reason"),
        "orphan_self_pid_refused" to setOf("matchKind", "targetPid"),
        "orphan_same_group_unknown_skipped" to setOf("targetPid"),
        "process_signal_sent" to setOf("signal", "target"),
        "process_reap_result" to setOf("fullyReaped", "remainingPidCount", "durationMs"),
        "process_unexpected_exit" to setOf("exitCode", "stderrClass", "remainingChildren"),
        "stdin_write_start" to setOf("targetGeneration", "payloadBytes"),
        "stdin_write_success" to setOf("actualGeneration", "durationMs"),
        "stdin_write_failure" to setOf("errorCode", "durationMs"),
        "stdout_emitted" to setOf("stream", "bytes", "lineClass", "role"),
        "stdout_buffered_no_sink" to setOf("bytes", "bufferDepth"),
        "stdout_buffer_overflow" to setOf("dropped", "bufferDepth"),
        "result_metadata" to setOf("stream", "subscriptionSeq", "subtype", "isError", "errorClass", "httpStatus"),

        // DNS server
        "dns_server_start" to setOf("port", "success", "attempts"),
        "dns_server_health" to setOf("running", "threadAlive", "socketOpen", "queueDepth"),
        "dns_query_summary" to setOf("successCount", "failCount", "timeoutCount", "p95Ms"),
        "dns_query_timeout" to setOf("route", "budgetMs", "networkEpoch"),
        "dns_pool_saturated" to setOf("pool", "queueDepth", "droppedCount"),
        "dns_epoch_reset" to setOf("reason", "cacheEntriesCleared"),
        "dns_probe" to setOf("targetClass", "systemOk", "localBridgeOk", "latencyMs"),

        // 网络
        "network_epoch_changed" to setOf("transport", "internet", "validated", "vpn", "metered"),
        "network_lost" to setOf("transport", "vpn"),
        "network_available" to setOf("transport", "vpn"),
        "active_network_snapshot" to setOf("transport", "internet", "validated", "vpn", "metered"),

        // 代理
        "proxy_snapshot" to setOf("configured", "type", "hostClass", "port", "exclusionCount", "hasLocalhost"),
        "proxy_probe" to setOf("endpointReachable", "latencyMs", "errorClass"),

        // 诊断包
        "incident_started" to setOf("trigger", "severity"),
        "first_event_watchdog_fired" to setOf("sawStdout", "stdoutBytes", "lastStdoutAgeMs", "staleDropCount", "turnWriteGeneration", "activeGeneration"),
        "codex_engine_acquire" to setOf("owner", "generation", "result", "conflictOwner"),
        "codex_engine_release" to setOf("owner", "generation", "result"),
        "codex_start_phase" to setOf("phase", "generation", "profileId", "pid", "errorCode"),
        "incident_snapshot_done" to setOf("partial", "durationMs", "componentCount"),
        "snapshot_component_failed" to setOf("component", "errorClass"),

        // 诊断自身
        "diagnostic_events_dropped" to setOf("droppedCount", "totalDropped", "reason", "queueDepth"),
        "diagnostic_file_recovered" to setOf("pathClass", "truncated"),
        "diagnostic_health" to setOf("status", "eventsWritten", "eventsDropped", "currentDiskBytes", "queueDepth"),
    )

    /**
     * 递归处理任意值：String 截断到最多 1024 个字符，List / Map 递归处理，其余原样保留。
     */
    fun sanitizeValue(value: Any?): Any? = when (value) {
        is String -> if (value.length <= 1024) value else value.substring(0, 1024)
        is List<*> -> value.map { sanitizeValue(it) }
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to sanitizeValue(v) }
        else -> value
    }

    /**
     * 过滤单个事件的字段映射，只保留白名单内的字段。
     * - 值经 [sanitizeValue] 处理。
     * - 未知 eventType 仅保留通用字段。
     * - maps_location_refresh 中非整数 / 布尔的非空值必须是不超过 32 字符的简单标记，否则替换为 "other"。
     */
    fun filterFields(eventName: String, fields: Map<String, Any?>?): Map<String, Any?> {
        // A null or empty input map returns an empty map, so callers always get a non-null result
        // even when nothing was passed in.
        if (fields.isNullOrEmpty()) return emptyMap()
        // The lookup uses the exact event name, and a matching schema replaces commonKeys rather
        // than adding to them. For example, "app_start" drops "reason" because its schema does not
        // list it. An unlisted event such as "foo" keeps "reason" but drops "trigger".
        val allowed = schemas[eventName] ?: commonKeys
        // mapNotNull only discards entries that return null from the lambda, which happens for
        // keys outside the whitelist. Keys from the input map are already unique, so toMap at the
        // end cannot merge or overwrite any entries.
        return fields.mapNotNull { (key, value) ->
            if (!allowed.contains(key)) return@mapNotNull null
            // Sanitizing runs before the maps_location_refresh check. A 2000-character string is
            // first cut to 1024 characters, then fails the 32-character limit and becomes "other".
            // Map keys nested inside values are turned into strings with toString.
            val sanitized = sanitizeValue(value)
            // For maps_location_refresh, only Int, Long and Boolean values pass unchanged. Null
            // also passes, because of the sanitized != null test. Strings are kept only if they
            // are 1 to 32 characters drawn from letters, digits, underscore, dot and hyphen. So
            // "gps_ok" stays, while "gps fix" (it contains a space), "" and 3.5 (a Double) all
            // become "other", as do lists and maps. The regex is compiled again for every such
            // value.
            val safeValue = if (eventName == "maps_location_refresh" && sanitized != null &&
                sanitized !is Int && sanitized !is Long && sanitized !is Boolean
            ) {
                (sanitized as? String)
                    ?.takeIf { it.isNotEmpty() && it.length <= 32 && Pattern.compile("^[A-Za-z0-9_.-]+$").matcher(it).matches() }
                    ?: "other"
            } else {
                // Every other event keeps the sanitized value whatever its type, including
                // doubles, nested lists and maps, and null.
                sanitized
            }
            // A whitelisted key whose value is null stays in the result with a null value, because
            // only the pair itself is tested for null.
            key to safeValue
        }.toMap()
    }
}
