/*
 * Holds the shared, thread-visible state of one encode job: an atomic job state that starts at
 * ACCEPTED, a closed flag, and volatile result, finish and failure fields. Several of these can
 * also be read under a second property name.
 */
package app.transcode

import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class EncodeSession(
  val codecOwner: EncodeCodecOwner,
  val frameSource: AutoCloseable?,
  processStartRef: () -> Any?,
  val outputResource: AutoCloseable?,
  frameInput: InputStream,
  val completion: () -> Any?,
) {
  val stateRef = AtomicReference(JobState.ACCEPTED)
  val waitingListeners = mutableSetOf<(JobEvent) -> Unit>()
  val closed = AtomicBoolean(false)

  @Volatile var pendingResult: JobResult? = null

  @Volatile var finished: Boolean = false

  @Volatile var failure: TerminalEvent? = null

  // The names MediaIpcServer reads a session under.
  val jobState: AtomicReference<JobState> get() = stateRef
  /** Set once the job has left the waiting queue. */
  val cancelRequested: AtomicBoolean get() = closed
  /**
   * Reads and writes go straight to failure, so both names always see the same value.
   */
  var snapshot: Terminal?
    get() = failure
    set(value) { failure = value }
  val sourceResource: AutoCloseable? get() = frameSource
  /**
   * Recomputed from the current state on every read, so it never lags behind stateRef.
   */
  val terminal: Boolean get() = stateRef.get().isTerminal()
  val session: EncodeTask? get() = pendingResult
}

typealias EncodeCodecOwner = MediaSource
typealias JobResult = EncodeTask
typealias EncodeJob = EncodeTask
typealias RequestOp = () -> Any?
