package incident

import app.diagnostics.IncidentSnapshotWriter
import app.diagnostics.PreparedIncidentJson

/**
 * Late end of a commit that outlived its budget (kind 0 durable, 1 plain): the temp file of
 * [pending] is deleted if it is still there.
 */
class CommitFallback(
    private val journal: IncidentSnapshotWriter,
    private val pending: PreparedIncidentJson,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(late: Any?) {
        journal.deletePrepared(pending)
    }
}
