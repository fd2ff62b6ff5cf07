package app.runtime

import app.task.TaskTurnKey

/**
 * A turn/start request written to Codex and not yet answered: the task's turn key and the thread
 * it was sent on, kept by request id until the response links the returned turn id.
 */
data class PendingTurnStart(val key: TaskTurnKey, val threadId: String)
