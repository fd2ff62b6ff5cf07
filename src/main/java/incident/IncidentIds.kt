package incident

import app.diagnostics.DiagnosticsRotation
import java.util.concurrent.atomic.AtomicLong

/** Parts of incident ids and the values an incident record may carry. */
object IncidentIds {
    /**
     * Triggers kept in the incident record; any other becomes "unknown". They are the critical
     * triggers of the rotation, plus "manual" for a capture the user asks for.
     */
    val knownTriggers: Set<String> = DiagnosticsRotation.criticalTriggers + "manual"

    /** Per-process counter, so ids made in the same run stay apart. */
    val sequence = AtomicLong(0L)

    /**
     * Makes an id safe for a file name: every character outside letters, digits, '-' and '_'
     * becomes '_', and at most 64 characters are kept. Null or blank gives null.
     */
    fun sanitize(value: String?): String? {
        if (value.isNullOrBlank()) return null
        return value.trim().take(64).map { c ->
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '_') c else '_'
        }.joinToString("")
    }
}
