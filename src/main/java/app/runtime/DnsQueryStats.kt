package app.runtime

/**
 * Counts of the forwarder's lookups since the last summary, with the latest latencies; callers
 * update it under its own lock.
 */
class DnsQueryStats {
    var answered = 0
    var unanswered = 0
    var timeouts = 0
    val latencies = ArrayDeque<Long>()

    /** The dns_query_summary fields; the counts start again from zero. */
    fun summary(): Map<String, Any> {
        val sorted = latencies.sorted()
        val p95 = if (sorted.isEmpty()) 0L else sorted[((sorted.size - 1) * 95) / 100]
        val fields = mapOf<String, Any>(
            "successCount" to answered,
            "failCount" to unanswered,
            "timeoutCount" to timeouts,
            "p95Ms" to p95,
        )
        answered = 0
        unanswered = 0
        timeouts = 0
        latencies.clear()
        return fields
    }
}

/** One lookup's IPv4 answers, and whether the deadline passed before every leg reported. */
data class LookupResult(val ipv4: List<ByteArray>, val timedOut: Boolean)
