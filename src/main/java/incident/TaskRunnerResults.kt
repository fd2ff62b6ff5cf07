package incident

import result.TaskResult

/** The step finished within its budget; [value] is what it returned. */
data class Completed(val value: Any?) : TaskResult

/** The budget ran out before the step finished. */
object TimedOut : TaskResult

/** The executor had no room for the step, so it never ran. */
object Saturated : TaskResult

/** The step threw. */
object Failed : TaskResult
