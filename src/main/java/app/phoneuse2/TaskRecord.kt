/*
 * Groups a job record, session, window provider, optional claim, gate state and optional deadline
 * in milliseconds.
 */
package app.phoneuse2

import app.window.WindowProvider
import app.tasks.SessionClaim

class TaskRecord(
    val session: JobRecord,
    val callback: WindowProvider,
    val task: Session,
    val scheduler: SessionClaim?,
    val state: PhoneUseAgentGateState,
    val deadlineMillis: Long?,
)
