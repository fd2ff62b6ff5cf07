/*
 * Immutable record of one conversation entry with its delivery flag and short text form.
 */
package app.phoneuse

data class ConversationEntry(
    val id: String,
    val conversationId: String?,
    val delivered: Boolean,
) {
    override fun toString(): String =
        "Entry(id=$id, conversationId=$conversationId, delivered=$delivered)"
}
