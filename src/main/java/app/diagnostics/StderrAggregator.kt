package app.diagnostics

import app.device.AppUtils
import java.nio.charset.StandardCharsets

/**
 * Samples `process_stderr_read` emits as head+summary: the first stderr chunk of a
 * consecutive burst is emitted on its own, while later chunks are only counted
 * (count / bytes) until [takeSummary] or [switchTurn] emits them as one aggregated
 * summary with the latest error class. [switchTurn] also sets the turn id used for
 * subsequent emits.
 */
class StderrAggregator {
  private val lock = Any()
  private var turnId: String? = null
  private var aggregating = false
  private var count = 0
  private var bytes = 0
  private var errorClass = "other"

  /**
   * Four chunks in a row give a head with count 1 and later a summary with count 3.
   */
  fun accumulate(text: String): List<StderrReadEmit> {
    synchronized(lock) {
      // UTF-8 byte size, not character count: "é" is 2 bytes.
      val lineBytes = text.toByteArray(StandardCharsets.UTF_8).size
      val classification = AppUtils.classifyErrorMessage(text)
      // Updated on every chunk, so the summary carries the class of the latest one.
      errorClass = classification
      val eventTurnId = turnId

      if (aggregating) {
        count += 1
        bytes += lineBytes
        return emptyList()
      }

      aggregating = true
      return listOf(
        StderrReadEmit(
          turnId = eventTurnId,
          fields =
            mapOf(
              "bytes" to lineBytes,
              "errorClass" to classification,
              "count" to 1,
              "aggregated" to false,
            ),
        ),
      )
    }
  }

  /**
   * The summary is built before turnId changes, so it keeps the old turn id.
   */
  fun switchTurn(nextTurnId: String?): List<StderrReadEmit> {
    synchronized(lock) {
      val summary = takeSummary()
      turnId = nextTurnId
      aggregating = false
      return summary
    }
  }

  /**
   * Takes lock itself; switchTurn calls it while already holding lock.
   */
  fun takeSummary(): List<StderrReadEmit> {
    synchronized(lock) {
    // Resets aggregating even with nothing counted, so the next chunk is emitted as a new head.
    if (count <= 0) {
      aggregating = false
      return emptyList()
    }

    val summary =
      StderrReadEmit(
        turnId = turnId,
        fields =
          mapOf(
            "bytes" to bytes,
            "errorClass" to errorClass,
            "count" to count,
            "aggregated" to true,
          ),
      )
    count = 0
    bytes = 0
    aggregating = false
    return listOf(summary)
    }
  }
}
