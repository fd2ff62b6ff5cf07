package notification

import model.ConversationTarget

/** A return to [target] for one conversation, with the task and turn active when it was made. */
data class ReturnCandidate(
    val conversationId: String,
    val taskId: String?,
    val turnId: String?,
    val turnKey: String?,
    val target: ConversationTarget,
    val createdAtMs: Long,
    val activeSinceMs: Long
)
