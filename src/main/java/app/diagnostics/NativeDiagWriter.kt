package app.diagnostics

import android.util.Log
import app.engine.TaggedHolder
import app.storage.FileSizeTracker
import java.io.File
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native process diagnostics NDJSON writer for `events/native-<yyyy-MM-dd>.ndjson`
 * under [rootDir].
 *
 * **Bounded queue**: an event is serialized into an in-memory queue of capacity 2000.
 * When the queue is full the oldest record of the lowest priority is dropped, or the
 * incoming event is rejected when every queued record has a higher priority. Dropping
 * is always counted and reported as a `diagnostic_events_dropped` line on the next
 * flush. The queue is drained into the day's NDJSON file periodically and, for
 * important events, right away.
 */
class NativeDiagWriter(
  private val rootDir: File,
  val appRunId: String,
  val installId: String,
  private val redactor: TaggedHolder,
  private val flushOnImportant: Boolean,
) {
  val source = "native"
  private val writer = FileSizeTracker(16)
  private val sequence = AtomicInteger(0)
  /** Bounded queue. Guarded by `lock`. */
  val pending = ArrayDeque<QueuedLine>()
  val lock = Any()
  private val startNanos = System.nanoTime()
  val closed = AtomicBoolean(false)
  val shutdown = AtomicBoolean(false)
  private val flushing = AtomicBoolean(false)

  // Drop accounting — guarded by `lock`.
  private val droppedByReason = linkedMapOf<String, Long>()
  @Volatile var droppedCount = 0L
  private var maxQueueDepth = 0

  @Volatile var writtenCount = 0L
  val lastFlushMs = AtomicLong(0L)

  /**
   * One named thread runs the periodic and the asynchronous flushes, so they never overlap each
   * other.
   */
  val scheduler =
    Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable, TAG) }

  init {
    // Periodic flush every 2 seconds; the first run is delayed as well.
    scheduler.scheduleWithFixedDelay({ flush() }, 2000, 2000, TimeUnit.MILLISECONDS)
    // Pre-create the output directories.
    File(rootDir, "events").mkdirs()
    File(rootDir, "incidents").mkdirs()
    File(rootDir, "reports").mkdirs()
    File(rootDir, "export_tmp").mkdirs()
  }

  /**
   * Record one point event. Builds the event JSON, validates the fields with [redactor],
   * and enqueues it (bounded). Returns `true` when the event was accepted into the queue,
   * `false` when it was rejected or dropped, or when a synchronous flush it triggered
   * failed. Never throws.
   */
  fun record(
    level: String,
    layer: String,
    event: String,
    turnId: String? = null,
    processGeneration: Int? = null,
    supervisorPid: Int? = null,
    claudePid: Int? = null,
    incidentId: String? = null,
    fields: Map<String, Any?>,
    triggerFlush: Boolean = false,
  ): Boolean {
    // Checked here without the lock to skip building JSON after close; checked again at 103 under
    // the lock.
    if (closed.get() || shutdown.get()) return false
    return try {
      // Filter and validate the fields. A secret-bearing value raises SnapshotException
      // and the event is rejected instead of written.
      val safeFields = TelemetryFieldFilter.filterFields(event, fields)
      redactor.validateMap(safeFields)
      if (turnId != null) redactor.validateFields(turnId, "turnId")
      if (incidentId != null) redactor.validateFields(incidentId, "incidentId")

      val json = buildEventJson(level, layer, event, turnId, processGeneration, supervisorPid, claudePid, incidentId, safeFields)
      val severity = severityOf(level, event)
      // Urgent events get a flush right away instead of waiting for the 2-second timer.
      val urgent = level == "error" || level == "critical" ||
        event == "incident_started" || event.startsWith("process_unexpected") || event == "process_wait_returned"
      synchronized(lock) {
        if (closed.get() || shutdown.get()) return false
        if (pending.size >= QUEUE_CAPACITY) {
          // Drop the oldest record of the lowest priority if the incoming one is at least
          // as high priority; otherwise reject the incoming one.
          val depthBefore = pending.size
          // minByOrNull returns the first minimal element, and records are appended at the tail,
          // so on equal priority the oldest is chosen.
          val victim = pending.minByOrNull { it.priority }
          // Equal priority counts as "at least as high", so the oldest same-priority record makes
          // room.
          if (victim != null && victim.priority <= severity) {
            pending.remove(victim)
            countDropped("queue_pressure", 1, depthBefore)
          } else {
            countDropped("queue_pressure", 1, depthBefore)
            return false
          }
        }
        pending.addLast(QueuedLine(severity, json))
      }
      // equals is case-sensitive; a "WARN" level does not trigger this synchronous flush.
      if (flushOnImportant && (level.equals("warn") || level.equals("error") || level.equals("critical") || layer == "native_process")) {
        // The event stays queued even when this returns false; a later flush can still write it.
        if (!flush()) return false
      } else if (urgent) {
        // With triggerFlush set, incident events are not flushed here and wait for the next flush.
        if (event != "incident_started" && event != "incident_snapshot_done") {
          // Asynchronous flush for an important event.
          runCatching { scheduler.execute { flush() } }
        } else if (!triggerFlush) {
          // Incident events are flushed synchronously unless triggerFlush is set.
          if (!flush()) return false
        }
      }
      true
    } catch (e: SnapshotException) {
      // A secret-shaped value was rejected by the redactor; the event is not written.
      synchronized(lock) { droppedCount += 1 }
      Log.w(TAG, "secret rejected: ${e.message}")
      false
    } catch (e: Throwable) {
      // Count the failure instead of propagating it.
      synchronized(lock) { droppedCount += 1 }
      Log.w(TAG, "record failed: ${e.message}")
      false
    }
  }

  private fun buildEventJson(
    level: String,
    layer: String,
    event: String,
    turnId: String?,
    processGeneration: Int?,
    supervisorPid: Int?,
    claudePid: Int?,
    incidentId: String?,
    fields: Map<String, Any?>,
  ): String {
    // The drop summary also takes a number, so seq has no gaps across all written lines.
    val seq = sequence.incrementAndGet()
    val wallTimeMs = System.currentTimeMillis()
    // Monotonic time since construction, unaffected by wall-clock changes.
    val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000
    // getOffset gives milliseconds at that instant, DST included; UTC+9 gives 32_400_000 / 60_000
    // = 540.
    val tzOffset = TimeZone.getDefault().getOffset(wallTimeMs) / 60_000
    val obj = JSONObject()
    obj.put("schemaVersion", SCHEMA_VERSION)
    // seq 42 gives "native-<appRunId>-000042"; past 999999 the number just gets longer.
    obj.put("eventId", "$source-$appRunId-${seq.toString().padStart(6, '0')}")
    obj.put("seq", seq)
    obj.put("wallTimeMs", wallTimeMs)
    obj.put("elapsedMs", elapsedMs)
    obj.put("timezoneOffsetMin", tzOffset)
    obj.put("level", level)
    obj.put("layer", layer)
    obj.put("event", event)
    obj.put("appRunId", appRunId)
    if (turnId != null) obj.put("turnId", turnId)
    if (processGeneration != null) obj.put("processGeneration", processGeneration)
    if (supervisorPid != null) obj.put("supervisorPid", supervisorPid)
    if (claudePid != null) obj.put("claudePid", claudePid)
    if (incidentId != null) obj.put("incidentId", incidentId)
    obj.put("fields", JSONObject(fields.mapValues { toJsonValue(it.value) }))
    return obj.toString()
  }

  companion object {
    private const val TAG = "NativeDiagWriter"
    private const val QUEUE_CAPACITY = 2000
    private const val SCHEMA_VERSION = 1

    /** Queue priority: incident and process lifecycle events rank highest, the rest by level. */
    private fun severityOf(level: String, event: String): Int {
      // 100 is above every level score, so under queue pressure lifecycle events outlast any
      // level-ranked record.
      if (event.startsWith("incident_") || event == "process_unexpected_exit" || event == "process_reap_result" ||
        event == "process_stop_requested" || event == "process_wait_returned" ||
        event == "process_spawned" || event == "process_ready"
      ) {
        return 100
      }
      // Order: debug 10 < unknown 20 < info 30 < warn 50 < error 80 < critical 90. Matching is
      // case-sensitive.
      return when (level) {
        "info" -> 30
        "warn" -> 50
        "debug" -> 10
        "error" -> 80
        "critical" -> 90
        else -> 20
      }
    }

    private fun toJsonValue(value: Any?): Any {
      return when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject(value.entries.associate { it.key.toString() to toJsonValue(it.value) })
        is List<*> -> JSONArray(value.map { toJsonValue(it) })
        is Boolean, is Number, is String -> value
        else -> value.toString()
      }
    }
  }

  /**
   * Drain the queue into the day's NDJSON file. Pending drop counts are summarized as one
   * `diagnostic_events_dropped` line. Returns `true` on success (including an empty
   * drain), `false` when closed, busy, or the write failed. Never throws.
   */
  fun flush(): Boolean {
    // Only closed stops a flush; shutdown alone does not.
    if (closed.get()) return false
    // Single-flight flush: a concurrent caller spins briefly, then gives up.
    var spins = 0
    while (!flushing.compareAndSet(false, true)) {
      // At most 201 sleeps of 5 ms, roughly one second, before giving up.
      if (spins > 200) return false
      spins++
      try { Thread.sleep(5) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return false }
    }
    var snap: DropSnapshot? = null
    var ophemeral = 0
    return try {
      val drained = ArrayList<QueuedLine>()
      synchronized(lock) {
        // The whole queue is moved out under the lock so record can keep enqueuing while the file
        // is written.
        while (pending.isNotEmpty()) drained.add(pending.removeFirst())
        ophemeral = drained.size
        val counts = droppedByReason.toMap()
        val dropped = counts.values.sum()
        // For {queue_pressure=3, write_failure=2} the summary reports droppedCount 5 and reason
        // "mixed"; totalDropped is the lifetime count.
        snap = if (dropped == 0L) null else DropSnapshot(counts, dropped, droppedCount, when (counts.size) {
          1 -> counts.keys.first()
          else -> "mixed"
        }, if (counts.containsKey("queue_pressure")) maxQueueDepth else pending.size)
      }
      val lines = ArrayList<String>()
      drained.forEach { lines.add(it.line) }
      val write = snap
      if (write != null) {
        lines.add(buildEventJson(
          level = "warn",
          layer = "diagnostics_writer",
          event = "diagnostic_events_dropped",
          incidentId = null,
          turnId = null,
          processGeneration = null,
          supervisorPid = null,
          claudePid = null,
          fields = TelemetryFieldFilter.filterFields("diagnostic_events_dropped", mapOf(
            "reason" to write.reason,
            "droppedCount" to write.droppedCount,
            "totalDropped" to write.totalDropped,
            "queueDepth" to write.queueDepth,
          )),
        ))
      }
      // An empty drain with no pending drops creates no file.
      if (lines.isEmpty()) return true
      val dir = File(rootDir, "events"); if (!dir.exists()) dir.mkdirs()
      // The name is taken at write time, so lines queued before UTC midnight go into the next
      // day's file.
      val file = File(dir, dailyFileName())
      writer.appendLines(file, lines)
      writtenCount += lines.size.toLong()
      lastFlushMs.set(System.currentTimeMillis())
      // Subtract exactly what was summarized so a concurrent drop is neither lost nor
      // double-counted.
      if (write != null) {
        // Runs only after a successful append; if the write throws, the counts stay and are
        // reported again next time.
        synchronized(lock) {
          for ((reason, n) in write.counts) {
            val rest = (droppedByReason[reason] ?: 0L) - n
            if (rest > 0) droppedByReason[reason] = rest else droppedByReason.remove(reason)
          }
          // The peak depth is kept while any queue_pressure drops remain unreported.
          if (!droppedByReason.containsKey("queue_pressure")) maxQueueDepth = 0
        }
      }
      true
    } catch (e: Throwable) {
      // The drained lines are lost; count them as write failures.
      synchronized(lock) { countDropped("write_failure", ophemeral, 0) }
      Log.w(TAG, "flush failed: ${e.message}")
      false
    } finally {
      flushing.set(false)
    }
  }

  /**
   * Caller must hold lock. A count of zero or less changes nothing, so an empty failed drain
   * records no drop.
   */
  private fun countDropped(reason: String, count: Int, depth: Int) {
    if (count <= 0) return
    droppedCount += count.toLong()
    droppedByReason[reason] = (droppedByReason[reason] ?: 0L) + count
    if (reason == "queue_pressure") maxQueueDepth = max(maxQueueDepth, depth)
  }

  /** Daily file name (`native-<yyyy-MM-dd>.ndjson`, UTC date). */
  private fun dailyFileName(): String {
    // The date is UTC regardless of the device zone.
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    return "$source-%04d-%02d-%02d.ndjson".format(
      cal.get(Calendar.YEAR),
      cal.get(Calendar.MONTH) + 1,
      cal.get(Calendar.DAY_OF_MONTH),
    )
  }
}
