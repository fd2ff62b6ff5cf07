/*
 * Holds one process exit record: timing, reason, status, importance, memory sizes, process details
 * and optional trace text with hash and truncation metadata.
 */
package app.diagnostics

data class RawExitInfo(
    val timestamp: Long,
    val reason: Int,
    val status: Int,
    val importance: Int,
    val pss: Long,
    val rss: Long,
    val processName: String?,
    val description: String?,
    val pid: Int,
    val traceText: String?,
    val traceType: String?,
    val traceLength: Int?,
    val traceSha256: String?,
    val traceTruncated: Boolean,
    val traceErrorClass: String?,
)
