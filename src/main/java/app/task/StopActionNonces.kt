package app.task

import java.security.SecureRandom

/**
 * The nonces that the keep-alive notification's stop actions carry in their data URI
 * (bririlor://task-stop/<nonce>), so the stop receiver can find the turn again without putting the
 * turn's ids in the intent. Both maps are read and written only while holding [lock].
 */
internal class StopActionNonces(val generator: () -> String) {
  val lock = Any()
  /** Insertion-ordered, so the oldest nonces are evicted first. */
  val turnsByNonce = LinkedHashMap<String, TaskTurnKey>()
  val noncesByTurn = HashMap<TaskTurnKey, String>()

  companion object {
    private val random = SecureRandom()

    /** The process-wide registry; each nonce is 16 random bytes in lowercase hex. */
    val registry = StopActionNonces {
      val bytes = ByteArray(16)
      random.nextBytes(bytes)
      bytes.joinToString("") { "%02x".format(it) }
    }
  }
}
