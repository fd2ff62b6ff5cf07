package app.transcode

import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class EncodeSession(
  val codecOwner: MediaSource,
  val frameSource: AutoCloseable?,
  processStartRef: () -> Unit,
  val outputResource: AutoCloseable?,
  frameInput: InputStream,
  val completion: () -> Boolean,
) {
  /**
   * Every session starts in ACCEPTED.
   */
  val stateRef = AtomicReference(JobState.ACCEPTED)
  val waitingListeners = mutableSetOf<(JobEvent) -> Unit>()
  val closed = AtomicBoolean(false)

  /**
   * Volatile makes writes from one thread visible to readers on other threads without locking.
   */
  @Volatile var pendingResult: EncodeTask? = null

  @Volatile var finished: Boolean = false

  @Volatile var failure: Terminal? = null
}
