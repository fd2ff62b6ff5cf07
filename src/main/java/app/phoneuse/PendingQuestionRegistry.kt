package app.phoneuse

/** Questions waiting for the user, one per session key; guarded by [lock]. */
class PendingQuestionRegistry {
    val lock = Any()
    val entries = LinkedHashMap<String?, Entry>()

    data class Entry(
        val questionId: String,
        val sessionKey: String?,
        val taskId: String?,
        val handled: Boolean
    )
}
