package app.tasks

import app.phoneuse2.Session

/**
 * A finish's claim on its task session, made when the session moved from ACTIVE to FINISHING:
 * the session, and its reply and epoch as they stood at claim time. The session registry
 * (StorageCleaner) releases it with finishTask.
 */
class SessionClaim(val session: Session, val reply: Any?, val epoch: Long) {
    /** The id of the claimed task; a claim is only made for a finish that names one. */
    val taskId: String? get() = session.sessionId
}
