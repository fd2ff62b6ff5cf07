package diagnostics

object ConversationIds {
    /** Trims the id; a null or blank id gives null. */
    fun normalize(conversationId: String?): String? = conversationId?.trim()?.takeIf { it.isNotEmpty() }
}
