/*
 * Holds a conversation id, client turn uuid and operation id together.
 */
package app.task

data class NativeTurnStopRequest(
		val appConversationId: String,
		val clientTurnUuid: String,
		val operationId: String,
)
