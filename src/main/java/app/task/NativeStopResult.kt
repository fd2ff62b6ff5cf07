/*
 * Outcome of requestStop: acceptance, duplicate flag, optional error code and engine.
 */
package app.task

data class NativeStopResult(
		val operationId: String,
		val accepted: Boolean,
		val duplicate: Boolean,
		val errorCode: String? = null,
		val engine: String? = null,
)
