package app.task

import android.os.SystemClock
import io.flutter.plugin.common.MethodChannel
import java.net.URLDecoder

/**
 * Tracks the latest task status and the current turn key, and parses task-turn payloads.
 *
 * Mutable status state is guarded by [lock]. Every `parseTaskTurn*` helper returns `null`
 * for a malformed payload.
 */
internal object TaskStatusTracker {

  // ── FNV turn hash ───────────────────────────────────────────────────────

  /**
   * Stable int hash for a (TaskTurnKey, op, requestId) triple.
   */
  fun hashTurnKey(key: TaskTurnKey, op: RequestOp, requestId: String): Int {
    // 32-bit FNV-1a basis and prime. Int multiplication wraps modulo 2^32, which this hash relies
    // on.
    var h = 0x811c9dc5.toInt()
    fun mix(s: String) {
      for (i in s.indices) {
        h = (h xor s[i].code) * 0x01000193
      }
      // The extra multiply after each field makes field boundaries part of the hash.
      h *= 0x01000193
    }
    // Field order is part of the hash; reordering these calls changes every value.
    mix(op.name)
    mix(requestId)
    mix(key.appConversationId)
    mix(key.nativeInstanceToken)
    mix(key.clientTurnUuid)
    val m = 0x4000000 // 2^26
    // r is in (-m, m) and takes the sign of h.
    val r = h % m
    // Non-negative remainder of h, offset by m.
    return r + (m and (((r xor m) and (-r or r)) shr 31)) + m
  }

  /** Cached task-status delegate. */
  @Volatile
  private var statusCache: MethodChannel? = null
  /** Registered task-status sender: the channel that the task-status calls come in on. */
  @Volatile
  var statusSender: MethodChannel? = null
  val lock = Any()
  // Status state, guarded by [lock].
  private var revision = Long.MIN_VALUE
  private var epoch: String? = null
  var currentKey: TaskTurnKey? = null
  var currentStatus: TaskStatus? = null
  var lastUpdateElapsed: Long? = null
  var alertPending = false

  /** Apply a task-status payload. Returns true if accepted (valid + revision check). */
  fun applyTaskStatus(payload: Map<String, Any?>, payloadKey: TaskTurnKey?): Boolean {
    // All type checks run before taking the lock, so a rejected payload never changes state.
    val revNum = payload["revision"] as? Number ?: return false
    val epochRaw = payload["epoch"]
    if (epochRaw != null && epochRaw !is String) return false
    val epochStr = epochRaw as String?
    val phase = payload["phase"] as? String ?: return false
    val statusRaw = payload["status"]
    if (statusRaw != null && statusRaw !is String) return false
    val subagentsRaw = payload["subagents"]
    if (subagentsRaw != null && subagentsRaw !is Number) return false
    val keyRaw = payload["key"]
    // A "key" that is not a map rejects the whole payload. A map missing fields only yields a null
    // parsedKey.
    if (keyRaw != null && keyRaw !is Map<*, *>) return false
    @Suppress("UNCHECKED_CAST")
    val keyMap = keyRaw as? Map<String, Any?>
    val parsedKey = keyMap?.let { parseTaskTurnKey(it) }
    // A fractional revision truncates, so 3.9 becomes 3.
    val rev = revNum.toLong()

    synchronized(lock) {
      // Within the same epoch only a newer revision is accepted; a different epoch always is.
      if (epochStr == epoch && rev <= revision) return false
      if (epochStr != epoch) alertPending = false
      // Idle clears the pending alert flag.
      if (phase == "idle") alertPending = false
      revision = rev
      epoch = epochStr
      // A monotonic clock, unaffected by wall-clock changes.
      lastUpdateElapsed = SystemClock.elapsedRealtime()
      currentStatus = TaskStatus(
        epoch = epochStr,
        revision = rev,
        phase = phase,
        status = if (phase == "active") statusRaw as? String else null,
        subagents = if (phase == "active") (subagentsRaw as? Number)?.toInt() else null,
      )
      // Idle clears the current turn; active prefers the payload's own key, then
      // [payloadKey]; other phases keep the current turn when one exists.
      currentKey = if (phase == "idle") {
        null
      } else if (phase == "active") {
        parsedKey ?: payloadKey
      } else {
        currentKey ?: parsedKey ?: payloadKey
      }
      return true
    }
  }

  /** Parse a native turn args map: `appConversationId`, `clientTurnUuid`,
   *  and `operationId` must be non-blank strings. */
  fun parseTaskTurnArgs(args: Map<String, Any?>): NativeTurnStopRequest? {
    val c = args["appConversationId"] as? String
    val t = args["clientTurnUuid"] as? String
    val op = args["operationId"] as? String
    // A non-string value counts as missing. Blank strings are rejected too.
    if (c.isNullOrBlank() ||
      t.isNullOrBlank() ||
      op.isNullOrBlank()
    )
      return null
    return NativeTurnStopRequest(c, t, op)
  }

  fun parseTaskTurnKey(map: Map<String, Any?>): TaskTurnKey? {
    val c = map["appConversationId"] as? String
    val id = map["nativeInstanceToken"] as? String
    val t = map["clientTurnUuid"] as? String
    if (c.isNullOrBlank() || id.isNullOrBlank() || t.isNullOrBlank()) return null
    return TaskTurnKey(c, id, t)
  }

  /** Map-only tolerance — tries NO extra key names, no fallbacks. */
  fun parseTaskTurnParts(map: Map<String, Any?>): TaskTurnParts? {
    // Reads only the nested "key" map, never top-level fields. nativeInstanceToken is not
    // required.
    @Suppress("UNCHECKED_CAST") val key = map["key"] as? Map<String, Any?>
    val appConversationId = key?.get("appConversationId") as? String
    val clientTurnUuid = key?.get("clientTurnUuid") as? String
    if (appConversationId.isNullOrBlank() || clientTurnUuid.isNullOrBlank()) return null
    return TaskTurnParts(appConversationId, clientTurnUuid)
  }

  /** Builds the notification channel flags map. */
  fun buildChannelFlags(
    progressEnabled: Boolean,
    alertsEnabled: Boolean,
    appNotificationsEnabled: Boolean,
    keepAliveChannelEnabled: Boolean,
    attentionChannelEnabled: Boolean,
    resultChannelEnabled: Boolean,
  ): Map<String, Boolean> = buildMap {
    put("progressEnabled", progressEnabled)
    put("alertsEnabled", alertsEnabled)
    put("appNotificationsEnabled", appNotificationsEnabled)
    put("keepAliveChannelEnabled", keepAliveChannelEnabled)
    put("attentionChannelEnabled", attentionChannelEnabled)
    put("resultChannelEnabled", resultChannelEnabled)
  }

  fun parsePromotionDismissUrl(data: String?): TaskTurnKey? {
    // Only this exact prefix is parsed; anything else yields null.
    if (data == null || !data.startsWith("bririlor://promotion-dismiss?")) return null
    // data.substring(29) skips "bririlor://promotion-dismiss?" (29 chars)
    val params = mutableMapOf<String, String>()
    for (pair in data.substring(29).split('&')) {
      val eq = pair.indexOf('=')
      // Skips pairs without '=' or with an empty name. A repeated name keeps its last value. Only
      // values are URL-decoded, and '+' becomes a space.
      if (eq > 0) params[pair.substring(0, eq)] =
        pair.substring(eq + 1).let { URLDecoder.decode(it, "UTF-8") }
    }
    // Needs all three TaskTurnKey fields non-blank in the query.
    return parseTaskTurnKey(params)
  }
}
