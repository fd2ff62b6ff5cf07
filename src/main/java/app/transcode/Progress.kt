package app.transcode

/**
 * Progress counters reported while a job runs.
 */
data class Progress(
    val jobId: String,
    val framesRead: Long,
    val framesSubmitted: Long,
    val framesEncoded: Long,
    val wallMs: Long,
) : JobEvent()
