package app.task

/** Map-only extraction result for recorder entry validation. */
internal data class TaskTurnParts(
  val appConversationId: String,
  val clientTurnUuid: String,
)
