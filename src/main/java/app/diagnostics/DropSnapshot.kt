package app.diagnostics

/**
 * Point-in-time snapshot of drop accounting.
 */
data class DropSnapshot(
    val counts: Map<String, Long>,
    val droppedCount: Long,
    val totalDropped: Long,
    val reason: String,
    val queueDepth: Int,
)
