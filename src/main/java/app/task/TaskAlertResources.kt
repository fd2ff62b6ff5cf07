/*
 * Resolves task-alert strings by a fixed name, through a context that is supplied afresh on each
 * lookup.
 */
package app.task

import android.content.Context
import com.bririlor.bririlor.R

internal class TaskAlertResources(
    private val context: () -> Context,
) {
    /**
     * Wraps a fixed context in a supplier for callers that already hold one.
     */
    constructor(context: Context) : this({ context })

    /**
     * A name missing from resourceIds throws IllegalStateException through error, rather than
     * returning a default.
     */
    fun lookupString(name: String): String {
        val resources = context().resources
        return resources.getString(
            resourceIds[name] ?: error("unknown task-alert resource name: $name")
        )
    }

    private companion object {
        /**
         * Adding an alert string needs an entry here, or lookups for it throw.
         */
        val resourceIds: Map<String, Int> = mapOf(
            "task_alert_channel_attention" to R.string.task_alert_channel_attention,
            "task_alert_channel_result" to R.string.task_alert_channel_result,
            "task_alert_attention" to R.string.task_alert_attention,
            "task_alert_done" to R.string.task_alert_done,
            "task_alert_incomplete" to R.string.task_alert_incomplete,
            "task_alert_inplace_done" to R.string.task_alert_inplace_done,
            "task_alert_inplace_incomplete" to R.string.task_alert_inplace_incomplete,
        )
    }
}
