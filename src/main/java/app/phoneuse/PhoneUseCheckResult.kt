package app.phoneuse

import kotlin.Function0 as Task

/**
 * A plain class, not a data class, so it has identity equality and no copy.
 */
internal class PhoneUseCheckResult(
    val reason: ReturnReason,
    val summary: String?,
    val detail: String?,
    val stillValid: Task<*>,
) {
    /** Whether the return is still wanted, as the Java callers read it. */
    @JvmField
    val isCurrent: Task<*> = stillValid
}
