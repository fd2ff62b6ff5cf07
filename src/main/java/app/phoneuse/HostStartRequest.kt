package app.phoneuse

/** A start of the app through the helper host: why, for which conversation, over which app. */
data class HostStartRequest(
    val reason: ReturnReason,
    val conversationId: String?,
    val foregroundPackage: String?,
    val stillValid: Function0<*>,
)
