package app.diagnostics2

/**
 * Checks on text that leaves the app in a link or a request to the helper host.
 */
object ForegroundPackage {
    private val SAFE_ID = Regex("[A-Za-z0-9._-]{1,128}")

    /** The conversation id when it can stand in a URI path as it is, else null. */
    fun safeConversationId(id: String?): String? = id?.takeIf { SAFE_ID.matches(it) }

    /** [detail] with control characters turned into spaces, at most 256 characters. */
    fun sanitize(detail: String?): String? =
        detail?.map { if (it.isISOControl()) ' ' else it }?.joinToString("")?.trim()?.take(256)
}
