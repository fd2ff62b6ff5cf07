/*
 * Holds one line of text together with its integer priority.
 */
package app.diagnostics

data class QueuedLine(
    val priority: Int,
    val line: String,
)
