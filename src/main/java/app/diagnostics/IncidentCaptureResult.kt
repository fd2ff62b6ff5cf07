package app.diagnostics

/**
 * Outcome of an incident capture.
 */
data class IncidentCaptureResult(
    val incidentId: String,
    val partial: Boolean,
    val durable: Boolean,
    val durationMs: Long,
    val coreDurationMs: Long,
    val unavailableComponents: List<String>,
)
