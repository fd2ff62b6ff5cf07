package app.task;

import app.collections.MapHelper;
import app.galretec.result.KeyValue;

public abstract class TaskStatusLabels {

    /**
     * Maps camelCase status keys to names with the task_status_ prefix. Keys not listed have no
     * entry. The map is typed as Object, so callers must cast it.
     */
    public static final Object labels = MapHelper.toMap(
            new KeyValue[] {
                    new KeyValue("preparing", "task_status_preparing"),
                    new KeyValue("starting", "task_status_starting"),
                    new KeyValue("sending", "task_status_sending"),
                    new KeyValue("slowWaiting", "task_status_slow_waiting"),
                    new KeyValue("waitingTool", "task_status_waiting_tool"),
                    new KeyValue("thinking", "task_status_thinking"),
                    new KeyValue("replying", "task_status_replying"),
                    new KeyValue("toolRead", "task_status_tool_read"),
                    new KeyValue("toolWrite", "task_status_tool_write"),
                    new KeyValue("toolWeb", "task_status_tool_web"),
                    new KeyValue("toolOther", "task_status_tool_other"),
                    new KeyValue("phone", "task_status_phone"),
                    new KeyValue("mainTask", "task_status_main_task"),
                    new KeyValue("retrying", "task_status_retrying"),
                    new KeyValue("awaitingUser", "task_status_awaiting_user"),
                    new KeyValue("stopping", "task_status_stopping")
            }
    );
}
