package app.transcode

/**
 * Terminal state of a job.
 */
data class Terminal(
    val jobId: String,
    val op: ContentType,
    val state: JobState,
    val payload: JsonObject,
    val error: JsonObject?,
) : JobEvent() {
    /** The error object the job's record keeps. */
    val json: JsonObject? get() = error

    val operation: ContentType get() = op
}

typealias TerminalEvent = Terminal
