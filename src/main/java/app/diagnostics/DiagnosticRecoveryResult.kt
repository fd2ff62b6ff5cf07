/*
 * Holds one recovery outcome: changed flag, path class, truncated byte count and failure count.
 */
package app.diagnostics

data class DiagnosticRecoveryResult(
    val changed: Boolean,
    val pathClass: String,
    val truncatedBytes: Long,
    val failureCount: Int,
)
