package app.phoneuse2

/**
 * One phone request as it was admitted: its action, the session generation its screen was read
 * at, the intent the agent gave for it, the task it names and how long its client waits.
 */
data class JobRecord(
    val action: PhoneAction,
    val expectedGeneration: Long?,
    val intent: String?,
    val taskId: String? = null,
    val timeoutMillis: Long = DEFAULT_TIMEOUT_MS,
) {
    companion object {
        /** How long a client waits for its answer when the request names no deadline. */
        const val DEFAULT_TIMEOUT_MS = 30_000L
    }
}
