/*
 * Immutable snapshot of one accepted task-status update and its phase.
 */
package app.task

internal data class TaskStatus(
  val revision: Long,
  val epoch: String?,
  val phase: String,
  val status: String?,
  val subagents: Int?,
)
