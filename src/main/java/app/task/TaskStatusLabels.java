/*
 * Maps each of sixteen task status keys to a label key string, built once at class load.
 */
package app.task;

import kotlin.collections.MapsKt;
import kotlin.Pair;

public abstract class TaskStatusLabels {

    /**
     * The map is typed as Object, so callers have to cast it before looking up a status. No key
     * repeats, so every pair survives toMap.
     */
    public static final Object labels = MapsKt.toMap(
            new Pair[] {
                    new Pair("preparing", "task_status_preparing"),
                    new Pair("starting", "task_status_starting"),
                    new Pair("sending", "task_status_sending"),
                    new Pair("slowWaiting", "task_status_slow_waiting"),
                    new Pair("waitingTool", "task_status_waiting_tool"),
                    new Pair("thinking", "task_status_thinking"),
                    new Pair("replying", "task_status_replying"),
                    new Pair("toolRead", "task_status_tool_read"),
                    new Pair("toolWrite", "task_status_tool_write"),
                    new Pair("toolWeb", "task_status_tool_web"),
                    new Pair("toolOther", "task_status_tool_other"),
                    new Pair("phone", "task_status_phone"),
                    new Pair("mainTask", "task_status_main_task"),
                    new Pair("retrying", "task_status_retrying"),
                    new Pair("awaitingUser", "task_status_awaiting_user"),
                    new Pair("stopping", "task_status_stopping")
            }
    );
}
