package app.diagnostics

import android.content.Context
import app.task.PendingKind
import app.task.ServiceLocator
import app.task.TaskTurnKey

/**
 * Two-argument callback: kind 0 reports a trigger through [IncidentCapture]; any other kind
 * hands a task turn key and its outcome to the attention pipeline.
 */
class ActionDispatcher(
    val context: Context,
    val kind: Int,
) : Function2<Any?, Any?, Any?> {
    // The task ledger's notification platform: outcomes go to the attention pipeline.
    constructor(context: Context) : this(context, 1)

    override fun invoke(
        first: Any?,
        second: Any?,
    ): Any? =
        when (kind) {
            // Kind 0 expects a String reason and a nullable String extra; any other argument type
            // makes the cast throw.
            0 -> {
                val reason = first as String
                val extra = second as String?
                val mgr = DiagnosticsManager.getInstance(context)
                IncidentCapture.captureIncident(context, mgr, reason, extra)
                Unit
            }
            else -> {
                // Any non-zero kind expects a TaskTurnKey and a PendingKind; the result of
                // recordOutcome is returned as is.
                val taskTurnKey = first as TaskTurnKey
                val outcome = second as PendingKind
                ServiceLocator.getAttentionPipeline(context).recordOutcome(taskTurnKey, outcome)
            }
        }
}
