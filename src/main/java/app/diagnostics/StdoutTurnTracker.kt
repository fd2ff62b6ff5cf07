package app.diagnostics

import app.device.AppUtils

/**
 * Aggregates stdout lines into summary events. Within a turn the first line and
 * `result` / `error` lines are emitted individually; every other line only updates
 * the aggregation counters, which [buildSummary] flushes as a single
 * `process_stdout_read` event. All state is guarded by `lock`; the produced events
 * are returned to the caller for enqueueing.
 */
class StdoutTurnTracker {
    /**
     * Every mutable field below is read and written only while holding this lock; onLine and
     * startTurn both take it before touching state.
     */
    private val lock = Any()
    private var turnId: String? = null
    /**
     * True only while turnId is non-null; in session scope every line is aggregated and summaries
     * carry no turnId.
     */
    private var turnScoped = false
    private var firstEmitted = false
    private var lineCount = 0
    private var byteCount = 0
    private var firstClass: String? = null
    private var lastClass: String? = null
    // 统计本轮已经 emit 过的离散事件（result/error 行 + 第一行）,
    // 写入 summary payload 的 discreteCount 字段。
    private var discreteCount = 0

    /**
     * Flushes the current aggregation window as a summary attributed to the previous
     * turn, then switches to [newTurnId] (turn scope when non-null, session scope
     * otherwise). Returns the events the caller must enqueue.
     */
    fun startTurn(newTurnId: String?): List<EmitRecord> {
        val out = ArrayList<EmitRecord>(1)
        // 1. Snapshot the previous turn's summary (if it has any unflushed counters).
        // 传旧 turnId —— prev.turnId 此刻指向旧轮。若在 flip 之后再调,summary 会被
        // 错标成新轮,串轮。
        synchronized(lock) {
            // This runs inside the lock, so no onLine call can slip between the summary flush and
            // the scope switch.
            out.addAll(buildSummary())

            // 2. Flip scope to turn with the new turnId, fresh aggregation window.
            this.turnId = newTurnId
            turnScoped = newTurnId != null
            firstEmitted = false
            // lineCount / byteCount / firstClass / lastClass were already zeroed by
            // buildSummary above; leave them as-is.
        }

        return out
    }

    /**
     * Flush the current aggregation window into a `process_stdout_read` summary event
     * (only when lines were aggregated), then reset the counters and set
     * `firstEmitted = false`. Returns the events the caller must enqueue (0 or 1
     * elements).
     */
    fun buildSummary(): ArrayList<EmitRecord> {
        synchronized(lock) {
        val result = ArrayList<EmitRecord>(1)
        // 先取出当前 turnId（仅 turn-scoped 时）；lineCount == 0 时不使用。
        val prevTurnId = if (turnScoped) turnId else null
        // With nothing aggregated, no event is produced, but the reset below still runs, so
        // discreteCount from a turn that only had discrete lines is dropped.
        if (lineCount > 0) {
            val summaryPayload = mapOf(
                "bytes" to byteCount,
                "count" to lineCount,
                "aggregated" to true,
                "scope" to if (turnScoped) "turn" else "session",
                "lineClass" to "mixed",
                "firstClass" to (firstClass ?: "unknown"),
                "lastClass" to (lastClass ?: "unknown"),
                "discreteCount" to discreteCount,
            )
            result.add(
                EmitRecord(
                    event = "process_stdout_read",
                    level = "info",
                    turnId = prevTurnId,
                    fields = summaryPayload,
                ),
            )
        }
        lineCount = 0
        byteCount = 0
        firstClass = null
        lastClass = null
        discreteCount = 0
        // After any flush, the next turn-scoped line is treated as a new first line again.
        firstEmitted = false
        return result
        }
    }

    /**
     * Classifies a stdout line and either emits it or adds it to the aggregation window.
     *
     *  - Turn scope: the first line is emitted as `stdout_emitted role="first"` (info);
     *    `result` / `error` lines are emitted with their class as role (`warn` for
     *    `error`, `info` otherwise); all other lines are aggregated.
     *  - Session scope: every line is aggregated.
     *
     * Returns the events the caller enqueues outside the lock.
     */
    fun onLine(line: String): List<EmitRecord> =
        synchronized(lock) {
            // Counts encoded UTF-8 bytes, not characters: "é" adds 2, "abc" adds 3.
            val lineBytes = line.toByteArray(java.nio.charset.StandardCharsets.UTF_8).size
            val lineClass = AppUtils.classifyMessageType(line)

            // Helper: builds a stdout_emitted event for this line.
            fun emitStdoutEvent(level: String, rawClass: String, role: String): EmitRecord =
                EmitRecord(
                    event = "stdout_emitted",
                    level = level,
                    turnId = if (turnScoped) turnId else null,
                    fields = mapOf(
                        "stream" to "stdout",
                        "bytes" to lineBytes,
                        "lineClass" to rawClass,
                        "role" to role,
                    ),
                )

            if (turnScoped) {
                // turn-scoped 路径：先发首行，result/error 行单独发出，其余行计入聚合。
                val out = ArrayList<EmitRecord>(2)
                // The first line is always emitted with role "first", even when it is a result or
                // error line, and never enters lineCount or byteCount.
                if (!firstEmitted) {
                    firstEmitted = true
                    discreteCount += 1
                    out.add(emitStdoutEvent("info", lineClass, "first"))
                    return out
                }
                if (lineClass == "result" || lineClass == "error") {
                    discreteCount += 1
                    val level = if (lineClass == "error") "warn" else "info"
                    out.add(emitStdoutEvent(level, lineClass, lineClass))
                    return out
                }
                // firstClass and lastClass describe aggregated lines only; discrete lines emitted
                // above never change them.
                if (lineCount == 0) firstClass = lineClass
                lastClass = lineClass
                lineCount += 1
                byteCount += lineBytes
                return out
            }

            // Session scope: first, result and error lines are aggregated too, so discreteCount
            // stays 0 here.
            if (lineCount == 0) firstClass = lineClass
            lastClass = lineClass
            lineCount += 1
            byteCount += lineBytes
            emptyList()
        }
}
