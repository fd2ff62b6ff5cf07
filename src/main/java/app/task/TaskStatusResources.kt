/*
 * Turns task-status and keep-alive resource names into translated strings. A fixed table in the
 * companion maps each allowed name to its string resource id. getString looks the id up there
 * first, then reads the string through the context returned by LocaleContextWrapper.wrapContext
 * for the task's context. An unknown name therefore fails before any resource lookup is made.
 */
package app.task

import app.runtime.AgentTask
import app.runtime.LocaleContextWrapper
import com.bririlor.bririlor.R

/**
 * Resolves task-status strings by resource name against a localized context.
 */
internal class TaskStatusResources(private val task: AgentTask) {

  /** Translated copy for [resName]; throws if the name is unknown. */
  fun getString(resName: String): String =
    LocaleContextWrapper.wrapContext(task.context).resources.getString(getResourceId(resName))

  /**
   * The table lives in the companion, so it is built once and shared by every instance. A new
   * status string needs both its resource and an entry here, or requests for it will throw.
   */
  companion object {
    /** Resource names that may be requested; [getResourceId] fails for unknown names. */
    private val resourceIds: Map<String, Int> = mapOf(
      "keepalive_title" to R.string.keepalive_title,
      "keepalive_text" to R.string.keepalive_text,
      "task_status_unknown" to R.string.task_status_unknown,
      "task_status_subagents" to R.string.task_status_subagents,
      "task_status_preparing" to R.string.task_status_preparing,
      "task_status_starting" to R.string.task_status_starting,
      "task_status_sending" to R.string.task_status_sending,
      "task_status_waiting_model" to R.string.task_status_waiting_model,
      "task_stop_action" to R.string.task_stop_action,
      "task_status_slow_waiting" to R.string.task_status_slow_waiting,
      "task_status_waiting_tool" to R.string.task_status_waiting_tool,
      "task_status_thinking" to R.string.task_status_thinking,
      "task_status_replying" to R.string.task_status_replying,
      "task_status_tool_read" to R.string.task_status_tool_read,
      "task_status_tool_write" to R.string.task_status_tool_write,
      "task_status_tool_web" to R.string.task_status_tool_web,
      "task_status_tool_other" to R.string.task_status_tool_other,
      "task_status_phone" to R.string.task_status_phone,
      "task_status_main_task" to R.string.task_status_main_task,
      "task_status_retrying" to R.string.task_status_retrying,
      "task_status_awaiting_user" to R.string.task_status_awaiting_user,
      "task_status_stopping" to R.string.task_status_stopping,
      "task_chip_thinking" to R.string.task_chip_thinking,
      "task_chip_replying" to R.string.task_chip_replying,
      "task_chip_working" to R.string.task_chip_working,
      "task_chip_subtasks" to R.string.task_chip_subtasks,
      "task_chip_awaiting_user" to R.string.task_chip_awaiting_user,
      "task_chip_progress" to R.string.task_chip_progress,
    )

    // checkNotNull throws IllegalStateException with the name in its message. For example,
    // getResourceId("task_status_idle") throws, because that name is not in the table.
    fun getResourceId(name: String): Int = checkNotNull(resourceIds[name]) {
      "unknown task-status resource name: $name"
    }
  }
}
