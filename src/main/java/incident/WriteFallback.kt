package incident

import app.diagnostics.IncidentSnapshotWriter
import app.diagnostics.PreparedIncidentJson

/**
 * Late result of a snapshot write that outlived its budget (kind 0 durable, 1 plain): the prepared
 * temp file is deleted, since no one will commit it.
 */
class WriteFallback(
    private val journal: IncidentSnapshotWriter,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(late: Any?) {
        (late as PreparedIncidentJson?)?.let { journal.deletePrepared(it) }
    }
}
