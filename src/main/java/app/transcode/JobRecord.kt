package app.transcode

/** Persisted state of a job. */
data class JobRecord(
    val jobId: String,
    val state: JobState,
    val op: ContentType,
    val requestSummary: Map<String, Any?>?,
    val outputPath: String?,
    val outputPublished: Boolean,
    val updatedAtMs: Long,
    val error: Map<String, Any?>?
) {
    /** A record that keeps no request summary. */
    constructor(
        jobId: String,
        state: JobState,
        op: ContentType,
        outputPath: String?,
        outputPublished: Boolean,
        updatedAtMs: Long,
        error: Map<String, Any?>?,
    ) : this(jobId, state, op, null, outputPath, outputPublished, updatedAtMs, error)
}
