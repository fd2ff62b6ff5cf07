/*
 * Job event reporting the frames written and two millisecond timestamps.
 */
package app.transcode

public data class FramesProgress(
  public val jobId: String,
  public val framesWritten: Long,
  public val ptsMs: Long,
  public val wallMs: Long,
) : JobEvent()
