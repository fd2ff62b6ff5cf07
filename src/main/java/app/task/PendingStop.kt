package app.task

class PendingStop(
		val operationId: String,
		val key: TaskTurnKey,
		val engine: String,
		val target: NativeTurnStopTarget,
) {
	/**
	 * Set under TurnStopper's lock, so forceStop proceeds once; a failed interrupt clears it again.
	 */
	@Volatile
	var stopping = false
}
