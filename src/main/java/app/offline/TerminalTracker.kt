package app.offline

import app.task.PendingKind
import org.json.JSONObject

/**
 * Reads the end of a turn from the Claude CLI's stream-json output: the `result` line closes the
 * turn, as SUCCEEDED when its subtype is `success` and it is not flagged as an error, otherwise as
 * INCOMPLETE. Every other line gives null.
 */
class TerminalTracker {
    fun parse(line: String): PendingKind? {
        if (!line.contains("\"result\"")) return null
        val message = runCatching { JSONObject(line) }.getOrNull() ?: return null
        if (message.optString("type") != "result") return null
        val succeeded = message.optString("subtype") == "success" && !message.optBoolean("is_error", false)
        return if (succeeded) PendingKind.SUCCEEDED else PendingKind.INCOMPLETE
    }
}
