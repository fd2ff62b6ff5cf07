package app.task

import app.diagnostics.ActionDispatcher
import app.diagnostics.DiagnosticsRecorder
import app.ledger.LedgerState
import app.runtime.KeepAliveAction
import app.runtime.KeepAliveState
import app.runtime.RuntimeSupport
import location.service.LocationHub

/**
 * Reads terminal entries, gaps and the watermark from the ledger state, and records
 * terminal outcomes supplied as bridge arguments.
 */
class TaskLedger(
  private val ledger: LedgerState,
  private val logSink: ActionDispatcher,
  private val priorities: KeepAliveAction,
) {
  /** The ledger store: the terminal entries, their gaps and the watermark. */
  val store: LedgerState get() = ledger

  /** The attention pipeline, where each terminal turn's alert is marked and posted. */
  val database: LocationHub get() = ServiceLocator.getAttentionPipeline(logSink.context)

  /** The attention pipeline's alerts, which a turn's alert replaces for its conversation. */
  val alerts: LocationHub get() = ServiceLocator.getAttentionPipeline(logSink.context)

  /** Clears the ended turn from the keep-alive notification's task status. */
  val onTerminal: KeepAliveAction get() = priorities

  /**
   * Without the keep-alive service nothing shows the turn's end but its alert, and the app may be
   * stopped at any time: the end is left in the diagnostics breadcrumbs of the crash report.
   */
  val notifyTerminal: (TaskTurnKey) -> Unit = { key -> DiagnosticsRecorder.leaveBreadcrumb("task_terminal", key.toMap()) }

  /** Whether the keep-alive foreground service is up. */
  fun isForeground(): Boolean = KeepAliveState.ready

  /** Reposts the keep-alive notification, so it no longer shows the ended turn. */
  fun refreshForeground() = RuntimeSupport.scheduleKeepAliveRefresh(logSink.context)

  companion object {
    /** Records a terminal outcome from bridge [args]; returns false for malformed input
     *  or when recording fails. */
    fun recordTerminal(registry: TurnRegistry, args: Map<String, Any?>): Boolean = runCatching {
      // Non-local return from the inline runCatching block, so malformed input skips recording.
      val parts = TaskStatusTracker.parseTaskTurnParts(args) ?: return false
      // The outcome must exactly match a PendingKind name, including case.
      val outcome = (args["outcome"] as? String)
        ?.let { name -> app.task.PendingKind.entries.find { it.name == name } } ?: return false
      registry.terminateTurn(
        parts.appConversationId,
        parts.clientTurnUuid,
        outcome,
      )
    }.getOrDefault(false)
  }

  /** Snapshot `{watermark, entries, gaps}` of entries after [sinceSequence] up to the
   *  watermark, read under the ledger lock. */
  fun snapshotSince(sinceSequence: Long): Map<String, Any?> =
    synchronized(ledger.lock) {
      // Keeps entries with sequence in (sinceSequence, watermark]. For example, since 5 with
      // watermark 8 yields 6, 7 and 8.
      val entries = ledger.entries
        .filter { it.sequence > sinceSequence && it.sequence <= ledger.watermark }
        .map { entry ->
          mapOf(
            "key" to entry.key.toMap(),
            "outcome" to entry.outcome.name,
            "sequence" to entry.sequence,
            "alertDisposition" to
              mapOf("handled" to true,
                "shown" to entry.alertDisposition.shown,
                "withdrawn" to false),
          )
        }
      // Gaps are filtered only by their upper end, so a gap overlapping sinceSequence, or lying
      // past the watermark, is still reported.
      val gaps = ledger.gaps
        .filter { it.toSequence > sinceSequence }
        .map { mapOf("from" to it.fromSequence, "to" to it.toSequence) }
      mapOf("watermark" to ledger.watermark, "entries" to entries, "gaps" to gaps)
    }
}
