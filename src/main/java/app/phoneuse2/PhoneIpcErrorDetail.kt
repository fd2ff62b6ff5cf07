/*
 * Optional detail fields for a phone IPC error; each defaults to null, so callers set only what
 * applies.
 */
package app.phoneuse2

data class PhoneIpcErrorDetail(
    val helper: String? = null,
    val reason: String? = null,
    val userAction: String? = null,
    val retry: String? = null,
    val generation: Long? = null,
    val execution: String? = null,
)
