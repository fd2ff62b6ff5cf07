/*
 * Carries a trace's type, text, length, hash and truncation details.
 */
package app.diagnostics

/**
 * Holds collected trace data.
 */
data class TraceData(
    val type: String?,
    val text: String?,
    val length: Int?,
    val sha256: String?,
    val truncated: Boolean,
    val errorClass: String?,
) {
    companion object {
        /**
         * All nullable fields are null and truncated is false.
         */
        val EMPTY = TraceData(null, null, null, null, false, null)
    }
}
