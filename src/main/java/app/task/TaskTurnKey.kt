/*
 * Three-part task-turn identity; toMap emits the keys parseTaskTurnKey reads back.
 */
package app.task

data class TaskTurnKey(
  val appConversationId: String,
  val nativeInstanceToken: String,
  val clientTurnUuid: String,
) {
  fun toMap(): Map<String, Any?> = mapOf(
    "appConversationId" to appConversationId,
    "nativeInstanceToken" to nativeInstanceToken,
    "clientTurnUuid" to clientTurnUuid,
  )
}
