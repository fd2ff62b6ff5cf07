package filter

import app.phoneuse.PendingQuestionRegistry
import app.phoneuse.PhoneReturnCoordinator
import task.ActiveTask

/** Matches the pending questions that belong to [task]. */
class TaskQuestionFilter(
    private val coordinator: PhoneReturnCoordinator,
    private val task: ActiveTask
) : (PendingQuestionRegistry.Entry) -> Boolean {
    override fun invoke(entry: PendingQuestionRegistry.Entry): Boolean = entry.taskId == task.taskId
}
