/*
 * Identifies one setup job by id, generation and attempt, together with its monotonic deadline.
 */
package app.phoneuse

data class PhoneUseSetupJob(
    val jobId: String,
    val generation: Long,
    val attemptId: Long,
    val deadlineMonotonicMs: Long,
)
