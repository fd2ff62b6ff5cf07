package app.task

/**
 * sequence counts terminal records only, while revision also advances on starts and stop
 * admissions.
 */
data class TerminalRecord(
		val key: TaskTurnKey,
		val outcome: PendingKind,
		val revision: Long,
		val atMillis: Long,
		val sequence: Long,
)
