/*
 * Job event acknowledging a job, which defaults to the RUNNING state with no queue position.
 */
package app.transcode

public data class JobAccepted(
  public val jobId: String,
  public val op: ContentType,
  public val state: JobState = JobState.RUNNING,
  public val queuePosition: Int? = null,
) : JobEvent() {
  override fun toString(): String =
    "Accepted(jobId=$jobId, op=$op, state=$state, queuePosition=$queuePosition)"
}
