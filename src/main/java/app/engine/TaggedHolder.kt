package app.engine

import app.diagnostics.PathPatterns
import app.diagnostics.SnapshotException

/**
 * One holder that plays a role chosen by kind. Kind 15 is the diagnostics redactor: it finds
 * secret-shaped text (credentials in key=value form, authorization headers, user info in URLs,
 * private keys and the token formats of the agents' and code hosts' APIs), masks it in free
 * text and rejects event fields that carry it.
 */
class TaggedHolder(@JvmField val kind: Int) {

    /** The pair form's two values, read back by the task it is handed to; null in the other forms. */
    @JvmField var first: Any? = null
    @JvmField var second: Any? = null

    /** Pair form: holds two values for a task that reads them back as [first] and [second]. */
    constructor(first: Any?, second: Any?) : this(PAIR) {
        this.first = first
        this.second = second
    }

    /** Masks every secret-shaped part of [text] with "<redacted>"; a key=value keeps its key. */
    fun normalize(text: String): String {
        var result = text
        for (pattern in SECRET_PATTERNS) {
            result = pattern.replace(result) { match ->
                val key = match.groupValues.getOrNull(1)
                if (key != null) "$key=$REDACTED" else REDACTED
            }
        }
        return result
    }

    /** True when [value] holds secret-shaped text anywhere in it. */
    fun containsSecret(value: String): Boolean = SECRET_PATTERNS.any { it.containsMatchIn(value) }

    /** [normalize], then content and file URIs become "<uri>" and user paths "<path>". */
    fun sanitize(text: String): String =
        PathPatterns.PATH_PATTERN.replace(PathPatterns.URI_PATTERN.replace(normalize(text), "<uri>"), "<path>")

    /**
     * Checks every value of [fields], nested maps and lists included.
     *
     * @throws SnapshotException naming the first field whose value carries a secret
     */
    fun validateMap(fields: Map<String, Any?>) {
        for ((key, value) in fields) validateValue(value, key)
    }

    /**
     * @throws SnapshotException naming [field] when [value] carries a secret; the message never
     * holds the value itself
     */
    fun validateFields(value: String, field: String) {
        if (containsSecret(value)) throw SnapshotException("field '$field' carries a secret-shaped value")
    }

    private fun validateValue(value: Any?, field: String) {
        when (value) {
            is String -> validateFields(value, field)
            is Map<*, *> -> for ((key, item) in value) validateValue(item, "$field.$key")
            is Iterable<*> -> for (item in value) validateValue(item, field)
            is Array<*> -> for (item in value) validateValue(item, field)
        }
    }

    companion object {
        private const val REDACTED = "<redacted>"

        /** Kind of the pair form; the kinds with a role of their own are not negative. */
        const val PAIR = -1

        /** A first group, where present, is a key that stays readable. Headers go before key=value. */
        private val SECRET_PATTERNS = listOf(
            Regex("""(?i)\b(?:bearer|basic)\s+[A-Za-z0-9._~+/=\-]{8,}"""),
            Regex(
                """(?i)\b((?:api[_-]?key|access[_-]?token|refresh[_-]?token|id[_-]?token|auth[_-]?token|""" +
                    """client[_-]?secret|secret|password|passwd|token|authorization|cookie))\s*[:=]\s*["']?[^\s"'&,;]+""",
            ),
            Regex("""(?<=://)[^\s/:@]+:[^\s/@]+(?=@)"""),
            Regex("""-----BEGIN [A-Z ]*PRIVATE KEY-----[\s\S]*?(?:-----END [A-Z ]*PRIVATE KEY-----|$)"""),
            Regex("""\bsk-[A-Za-z0-9_\-]{16,}"""),
            Regex("""\b(?:gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,})"""),
            Regex("""\b(?:AKIA|ASIA)[0-9A-Z]{16}\b"""),
            Regex("""\bAIza[0-9A-Za-z_\-]{35}"""),
            Regex("""\bxox[abposr]-[A-Za-z0-9\-]{10,}"""),
            Regex("""\beyJ[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]{8,}"""),
        )
    }
}
