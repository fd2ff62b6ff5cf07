/*
 * Carries a handoff's reason, optional intent and conversation id, and uses the conversation id as
 * its label, which is null when there is none.
 */
package app.phoneuse2

data class HandoffPayload(
    val reason: String,
    val intent: String?,
    val conversationId: String?,
) : Labeled {
    override fun getLabel(): String? = conversationId

    override fun toString(): String =
        "Handoff(reason=$reason, intent=$intent, conversationId=$conversationId)"
}
