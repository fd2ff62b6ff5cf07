package app.diagnostics

/** End-to-end rotation counters. */
internal data class DiagnosticsRotationResult(
    val rotationLastRunMs: Long,
    val beforeBytes: Long,
    val afterBytes: Long,
    val deletedCount: Int,
    val recoveredCount: Int,
    val failureCount: Int,
    val capSatisfied: Boolean,
    val recoveries: List<DiagnosticRecoveryResult>,
)
