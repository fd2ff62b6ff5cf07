package app.phoneuse2

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads one request line of the phone IPC: a JSON object with "v" 1, the "op" and the op's own
 * fields, and optionally the "generation" its screen was read at, the agent's "intent", the
 * "taskId" it belongs to and the "deadlineMs" its client waits.
 */
object RequestValidator {
    private const val MAX_TIMEOUT_MS = 120_000L

    fun parse(line: String): JobRecord {
        val json = try {
            JSONObject(line)
        } catch (e: JSONException) {
            throw ProtocolException(HttpStatus.INVALID_REQUEST, "the request is not a JSON object")
        }
        if (json.has("v") && json.optInt("v", -1) != 1) {
            throw ProtocolException(HttpStatus.INVALID_REQUEST, "unsupported protocol version")
        }
        val kind = ActionKind.fromWire(json.optString("op"))
            ?: throw ProtocolException(HttpStatus.INVALID_REQUEST, "unknown op")
        val action: PhoneAction = when (kind) {
            ActionKind.SCREEN -> ScreenAction(json.optBoolean("shot", false))
            ActionKind.TAP -> TapAction(int(json, "x"), int(json, "y"))
            ActionKind.SWIPE -> SwipeAction(
                int(json, "fromX"), int(json, "fromY"), int(json, "toX"), int(json, "toY"),
                json.optLong("durationMs", 300L).also { if (it !in 1L..10_000L) invalid("durationMs") },
            )
            ActionKind.TYPE -> TypeAction(string(json, "text"))
            ActionKind.KEY -> KeyAction(string(json, "key"))
            ActionKind.LAUNCH -> LaunchAction(string(json, "package"))
            ActionKind.BACK -> BackAction
            ActionKind.WAIT -> WaitAction(json.optLong("millis", -1L).also { if (it !in 0L..MAX_TIMEOUT_MS) invalid("millis") })
            ActionKind.WAIT_IDLE -> WaitIdleAction(json.optLong("timeoutMillis", 3_000L).also { if (it !in 0L..MAX_TIMEOUT_MS) invalid("timeoutMillis") })
            ActionKind.TASK_BEGIN -> TaskBeginAction
            ActionKind.DONE -> DoneRequest
            ActionKind.STATUS -> StatusAction
            ActionKind.HANDOFF -> HandoffCommand(
                HandoffReason.fromWire(json.optString("reason")) ?: invalid("reason"),
                json.optString("intent").ifEmpty { null },
            )
            ActionKind.FILES_LIST, ActionKind.FILES_PULL, ActionKind.FILES_PUSH -> FilesRequest(
                action = when (kind) {
                    ActionKind.FILES_LIST -> FilesOperation.LIST
                    ActionKind.FILES_PULL -> FilesOperation.PULL
                    else -> FilesOperation.PUSH
                },
                scope = string(json, "scope"),
                path = json.optString("path", ""),
                since = json.optString("since").ifEmpty { null },
                fileType = json.optString("fileType", "any"),
                limit = json.optInt("limit", 200).also { if (it !in 1..1000) invalid("limit") },
                recursive = json.optBoolean("recursive", false),
                sort = json.optString("sort", "name"),
                destination = json.optString("destination").ifEmpty { null },
                source = json.optString("source").ifEmpty { null },
                targetName = json.optString("targetName").ifEmpty { null },
            )
            ActionKind.APPS -> AppsAction
            ActionKind.APPS_LIST -> AppsListAction
        }
        val timeout = json.optLong("deadlineMs", JobRecord.DEFAULT_TIMEOUT_MS)
        if (timeout !in 1L..MAX_TIMEOUT_MS) invalid("deadlineMs")
        return JobRecord(
            action = action,
            expectedGeneration = if (json.has("generation")) json.optLong("generation", -1L).also { if (it < 0L) invalid("generation") } else null,
            intent = json.optString("intent").ifEmpty { null },
            taskId = json.optString("taskId").ifEmpty { null },
            timeoutMillis = timeout,
        )
    }

    /** The op a request line names, when it can still be read; used to label an error. */
    fun opOf(line: String): ActionKind? = runCatching { ActionKind.fromWire(JSONObject(line).optString("op")) }.getOrNull()

    private fun int(json: JSONObject, name: String): Int {
        if (!json.has(name)) invalid(name)
        return try {
            json.getInt(name).also { if (it < 0) invalid(name) }
        } catch (e: JSONException) {
            invalid(name)
        }
    }

    private fun string(json: JSONObject, name: String): String =
        json.optString(name).takeIf { json.has(name) && it.isNotEmpty() } ?: invalid(name)

    private fun invalid(field: String): Nothing =
        throw ProtocolException(HttpStatus.INVALID_REQUEST, "missing or invalid field '$field'")
}
