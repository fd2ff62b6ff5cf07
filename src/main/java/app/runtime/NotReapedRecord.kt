/*
 * Pairs a lease owner and generation with an optional process id as a job-index entry.
 */
package app.runtime

internal data class NotReaped(
    val owner: LeaseOwner,
    val generation: Long,
    val pid: Long?,
) : JobIndex
