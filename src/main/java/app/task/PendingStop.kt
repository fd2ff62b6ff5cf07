package app.task

class PendingStop(
		val operationId: String,
		val key: TaskTurnKey,
		val engine: String,
		val target: NativeTurnStopTarget,
) {
	/**
	 * Set once under TurnStopper's lock, so forceStop proceeds at most once.
	 */
	@Volatile
	var stopping = false
}
