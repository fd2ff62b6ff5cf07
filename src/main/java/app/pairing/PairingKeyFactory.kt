package app.pairing

import app.phoneuse3.PhoneUseAlertIdentity
import app.task.TaskTurnKey

/** Builds the alert identity that a return or handoff notice of a conversation is posted under. */
object PairingKeyFactory {
    /**
     * The identity of [appConversationId]'s task instance [accountId] and turn [accountToken]; when
     * either is unknown, the turn that [resolveOwnerIdentity] names as the conversation's owner.
     * Null when no complete key is known, or when the owner belongs to another conversation.
     */
    fun createIdentity(
        appConversationId: String,
        accountId: String?,
        accountToken: String?,
        questionId: String?,
        questionText: Any?,
        resolveOwnerIdentity: (Any?) -> Any?,
        blockageStartedAtMs: Long,
    ): PhoneUseAlertIdentity? {
        val key = if (!accountId.isNullOrBlank() && !accountToken.isNullOrBlank()) {
            TaskTurnKey(appConversationId, accountId, accountToken)
        } else {
            resolveOwnerIdentity(appConversationId) as TaskTurnKey? ?: return null
        }
        if (key.appConversationId != appConversationId) return null
        return runCatching { PhoneUseAlertIdentity(key) }.getOrNull()
    }
}
