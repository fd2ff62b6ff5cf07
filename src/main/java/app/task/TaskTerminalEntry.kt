package app.task

/** Terminal outcome recorded for a task turn. */
internal data class TaskTerminalEntry(
  val key: TaskTurnKey,
  val outcome: PendingKind,
  val sequence: Long,
  val alertDisposition: app.task.TaskAlertDisposition,
)
