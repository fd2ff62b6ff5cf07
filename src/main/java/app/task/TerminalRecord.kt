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
) {
	/** The turn this record ends, as the ledger and the alerts name it. */
	val sessionKey: TaskTurnKey get() = key

	/**
	 * The notification id of the turn's task alert: its kind (done for a success, incomplete for
	 * any other outcome) hashed with the key, as the attention pipeline posts it.
	 */
	val notificationJobId: Int
		get() = TaskStatusTracker.hashTurnKey(key, if (outcome == PendingKind.SUCCEEDED) RequestOp.DONE else RequestOp.INCOMPLETE, "")
}
