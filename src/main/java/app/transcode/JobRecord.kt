package app.transcode

/** Persisted state of a job. */
internal data class JobRecord(
    val jobId: String,
    val state: JobState,
    val op: ContentType,
    val requestSummary: Map<String, Any?>?,
    val outputPath: String?,
    val outputPublished: Boolean,
    val updatedAtMs: Long,
    val error: Map<String, Any?>?
)
