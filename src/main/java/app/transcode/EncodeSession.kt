package app.transcode

import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class EncodeSession(
  val codecOwner: EncodeCodecOwner,
  val frameSource: AutoCloseable,
  processStartRef: () -> Unit,
  val outputResource: AutoCloseable,
  frameInput: InputStream,
  val completion: () -> Unit,
) {
  /**
   * Every session starts in ACCEPTED.
   */
  val stateRef = AtomicReference(JobState.ACCEPTED)
  val activeJobs = mutableSetOf<Any>()
  val closed = AtomicBoolean(false)

  /**
   * Volatile makes writes from one thread visible to readers on other threads without locking.
   */
  @Volatile var pendingResult: JobResult? = null

  @Volatile var finished: Boolean = false

  @Volatile var failure: TerminalEvent? = null
}
