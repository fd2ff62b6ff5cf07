package incident

import app.diagnostics.IncidentSnapshotWriter

/**
 * Drains the native event queue into the day's file, so the incident events written so far are
 * on disk: kind 0 after `incident_started`, kind 1 after `incident_snapshot_done`. Returns whether
 * the flush succeeded.
 */
class FlushTask(
    private val journal: IncidentSnapshotWriter,
    private val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = journal.manager.writer.flush()
}
