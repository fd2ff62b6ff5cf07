package model

/** The conversation a return leads to, by its normalized id. */
data class ConversationTarget(val id: String)
