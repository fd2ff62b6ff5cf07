/*
 * Whether phone use can proceed, and if not, why, what the user can do and when to retry.
 */
package app.phoneuse2

data class PhoneUseAvailability(
    val ready: Boolean,
    val code: HttpStatus?,
    val blocker: PhoneBlocker,
    val reason: String,
    val userAction: String?,
    val retry: PhoneRetryPolicy,
    val generation: Long,
    val handoff: Boolean,
    val handoffReason: String?,
)
