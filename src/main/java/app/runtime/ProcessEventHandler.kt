/*
 * Handles process-manager events chosen by `kind`. Kinds 0 and 1 record a "warn" event from
 * "native_process" carrying a reason or a target pid. Any other kind kills a job together with its
 * descendants. Recording is best effort: if the diagnostics manager or its writer is null, nothing
 * is recorded, and any throwable goes to ApsLocator.wrapException instead of propagating.
 */
package app.runtime

import app.diagnostics.DiagnosticsManager
import app.galretec.util.ApsLocator

class ProcessEventHandler(
    private val manager: CodexProcessManager,
    private val kind: Int
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val reason = arg as String
                try {
                    // The cast accepts null, so an absent diagnostics manager just skips
                    // recording.
                    val diagnosticsManager = manager.diagnostics.value as DiagnosticsManager?
                    if (diagnosticsManager != null) {
                        val eventWriter = diagnosticsManager.writer
                        if (eventWriter != null) {
                            eventWriter.record(
                                "warn",
                                "native_process",
                                "process_launch_precondition_failed",
                                fields = mapOf("reason" to reason)
                            )
                        }
                    }
                } catch (e: Throwable) {
                    ApsLocator.wrapException(e)
                }
                Unit
            }
            1 -> {
                val targetPid = arg as Long
                try {
                    val diagnosticsManager = manager.diagnostics.value as DiagnosticsManager?
                    if (diagnosticsManager != null) {
                        val eventWriter = diagnosticsManager.writer
                        if (eventWriter != null) {
                            eventWriter.record(
                                "warn",
                                "native_process",
                                "orphan_same_group_unknown_skipped",
                                fields = mapOf("targetPid" to targetPid)
                            )
                        }
                    }
                } catch (e: Throwable) {
                    ApsLocator.wrapException(e)
                }
                Unit
            }
            else -> {
                val jobId = arg as Long
                // Insertion-ordered sets keep the job id first and its descendants after it in
                // collected order, and a repeated id is added only once.
                val pids = linkedSetOf(jobId)
                val children = linkedSetOf<Long>()
                manager.collectDescendants(children, jobId)
                pids.addAll(children)
                // Returns whatever killAll returns for the job and its descendants.
                manager.killAll(pids)
            }
        }
    }
}
