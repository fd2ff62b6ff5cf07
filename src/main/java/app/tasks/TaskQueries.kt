package app.tasks

import app.adb.transport.PhoneHost
import org.json.JSONObject

/** Queries the live shell-uid helper host on the return path. */
object TaskQueries {
    /** A query's answer: [value] is null when the helper had none. */
    class Answer(val value: String?)

    /**
     * The package of the app in front, as the helper reads the screen (its `screen` op without a
     * screenshot). [clock] is the caller's time source; the helper request keeps its own deadline,
     * so it is not read.
     */
    @Suppress("UNUSED_PARAMETER")
    fun query(host: PhoneHost, clock: () -> Any?): Answer {
        val (_, answer) = host.request("screen", JSONObject(), QUERY_TIMEOUT_MS)
        return Answer(answer.optString("pkg").ifEmpty { null })
    }

    private const val QUERY_TIMEOUT_MS = 5_000L
}
