/*
 * Spawns, tracks and tears down one app-server child process per generation, and ties the JSON-RPC
 * turn traffic on its stdout to a shared turn registry. start() resolves the binary and stops any
 * prior session. It then reaps leftovers through reapActive, the identity store or the slot
 * auditor, acquires the engine slot, builds the environment, spawns the process and starts stdout,
 * stderr and exit-watcher threads over a ProcessSession. Each stdout line goes through handleLine,
 * which swallows native-stop acknowledgements, updates turn state and then forwards or buffers the
 * line. stop() signals and kills the process tree, waits on the session's exit latch, drains
 * streams, completes the last tracked turn and records the exit. startLock serialises start and
 * stopActive, while pendingLock guards each session's pending-request and turn-state maps.
 */
package app.runtime

import android.content.Context
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import app.diagnostics.DiagnosticsManager
import app.diagnostics.DiagnosticsRecorder
import app.engine.SlotAuditor
import app.status.StatusChannel
import app.support.SharedState
import app.task.NativeTurnInterrupter
import app.task.NativeTurnStopTarget
import app.task.TokenCodec
import app.task.TaskTurnKey
import app.task.StartResult
import app.task.PendingKind
import app.task.TurnRegistry
import io.flutter.plugin.common.EventChannel.EventSink
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Manages the Codex app-server process.
 *
 * Stop escalation: SIGTERM -> wait -> SIGKILL -> wait -> SIGKILL of the
 * remaining descendants -> drain streams. Reports fully reaped only when the
 * top-level process and its descendants are gone.
 */
class CodexProcessManager(val context: Context) {

  @Volatile
  var activeProcess: ProcessSession? = null
  /**
   * Holds a spawned process only after a failed start could not reap it; reapActive consumes it at
   * the next start, and clearProcess resets both fields.
   */
  var process: Process? = null
  var pid: Long? = null
  /**
   * Receives stdout lines in handleLine; while null, lines go to outputBuffer instead.
   */
  var sink: EventSink? = null
  var statusSink: EventSink? = null

  /**
   * Invoked with the ProcessBuilder, and its result is cast to Process; any exception it throws
   * lands in start's catch block.
   */
  val processStarter: (Any?) -> Any? = DefaultHooks(0)
  /**
   * Supplies a fallback environment map, used only when egressStarter yields no proxy; a failing
   * call or a bad cast becomes an empty map.
   */
  val egressEnvProvider: () -> Any? = ContextHooks(context, 0)
  val egressStarter: () -> Any? = ContextHooks(context, 1)
  /**
   * Called with an engine owner and cast to Boolean; it is passed to slotAuditor.audit and to
   * EngineSlot.describeConflict.
   */
  val ownerRunning: (Any?) -> Any? = DefaultHooks(2)
  /**
   * Receives each SinkDelivery and must return a Boolean delivery result, which sendToSink passes
   * back.
   */
  val mainThreadRunner: (Any?) -> Any? = DefaultHooks(3)
  val turnRegistry: TurnRegistry = TurnRegistryProvider.get()
  /**
   * A file under filesDir that records the spawned pid with the tag "CODEX". start reclaims from
   * it when the slot is free or still stopping, and a successful stop or a clean failed start
   * clears it.
   */
  val identityStore = EngineIdentityStore(
    File(context.filesDir, "engine_identity"),
    ManagerHooks(this, 0),
    ManagerCallbacks(this, 1),
    ManagerCallbacks(this, 2),
  )
  /**
   * Held for the whole of start and stopActive, so a stop can never interleave with a spawn and at
   * most one session is active.
   */
  val startLock = Any()
  /**
   * Guards pendingTurnStarts, turnStates and nativeStopRequests of every session; the registry has
   * its own lock, and the two are never held together in this file.
   */
  val pendingLock = Any()
  /**
   * Incremented once per start that reaches the lock, including starts that fail later, so
   * generation numbers can skip.
   */
  val generationCounter = AtomicLong(0L)
  val lastGeneration = AtomicLong(0L)
  /**
   * True from a successful spawn until stop begins or the start fails.
   */
  val spawned = AtomicBoolean(false)
  /**
   * Lifecycle phase per generation: markStarting, then ACTIVE after spawn, markStopping during
   * stop, and markStopped once the slot is released.
   */
  val stateStore = SharedState(9)
  val slotAuditor = SlotAuditor(identityStore, 8)
  val statusChannel = StatusChannel(ManagerHooks(this, 1))
  /**
   * Serialises the forward-or-buffer decision in handleLine, so lines keep their order whether
   * they go to the sink or to outputBuffer.
   */
  val streamLock = Any()
  /**
   * When offer returns true, the session's outputDropped flag is set and later lines of that
   * session are neither sent nor buffered.
   */
  internal val outputBuffer = LogRateLimiter()
  val bufferLock = Any()
  val pendingLines = ArrayDeque<Pair<String, Long>>()
  /**
   * The resolved value is cast to a nullable DiagnosticsManager; when it is null, recordStartPhase
   * records nothing.
   */
  val diagnostics = lazy(ManagerProviders(this, 1))

  /**
   * Returns true once the exit latch opens within timeoutMs. On interrupt it restores the flag and
   * returns false, which stop treats as not exited, so it escalates to SIGKILL.
   */
  fun awaitExit(session: ProcessSession, timeoutMs: Long): Boolean =
    try {
      session.exitLatch.await(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
      false
    }

  /**
   * Waits for the stdout reader to finish; if it stays blocked, closes the
   * stream and interrupts the reader thread, then waits a little longer.
   */
  fun drainStreams(session: ProcessSession) {
    val drained = try {
      session.stdoutReadDone.await(2000L, TimeUnit.MILLISECONDS)
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
      false
    }
    // Closing stdout unblocks a reader stuck in read, and the interrupt covers a reader waiting
    // elsewhere; the worst-case total wait is about three seconds.
    if (!drained) {
      runCatching { session.process.inputStream.close() }
      session.stdoutThread?.interrupt()
      try {
        session.stdoutReadDone.await(1L, TimeUnit.SECONDS)
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
      }
    }
  }

  /**
   * Walks the /proc children list of the process's main thread depth-first. out.add returning
   * false stops revisits, so duplicates cannot recurse forever. A missing file means the pid is
   * gone and adds nothing, and an unreadable file reads as "". Example: "123 456\n" adds 123 and
   * its subtree, then 456 and its subtree.
   */
  fun collectDescendants(out: LinkedHashSet<Long>, pid: Long) {
    val childrenFile = File("/proc/$pid/task/$pid/children")
    if (!childrenFile.exists()) return
    val text = runCatching { childrenFile.readText() }.getOrDefault("")
    text.trim().split(Regex("\\s+")).forEach { raw ->
      if (raw.isBlank()) return@forEach
      val child = raw.toLongOrNull() ?: return@forEach
      if (out.add(child)) collectDescendants(out, child)
    }
  }

  /**
   * Builds an ordered attribute map holding only the non-null arguments and logs at "error" level
   * whenever errorCode is set. runCatching swallows every failure, so diagnostics can never abort
   * a start. Example: phase "mutex_busy", generation 7 and errorCode "ENGINE_MUTEX_BUSY" give
   * fields phase, generation and errorCode at error level.
   */
  fun recordStartPhase(
    phase: String,
    generation: Long? = null,
    profileId: String? = null,
    pid: Long? = null,
    errorCode: String? = null,
    hadStaleRecord: Boolean? = null,
  ) {
    runCatching {
      val fields = LinkedHashMap<String, Any?>()
      fields["phase"] = phase
      if (generation != null) fields["generation"] = generation
      if (profileId != null) fields["profileId"] = profileId
      if (pid != null) fields["pid"] = pid
      if (errorCode != null) fields["errorCode"] = errorCode
      if (hadStaleRecord != null) fields["hadStaleRecord"] = hadStaleRecord
      val manager = diagnostics.value as DiagnosticsManager?
      if (manager != null) {
        val logger = manager.writer
        logger.record(
          if (errorCode != null) "error" else "info",
          "native_app",
          "codex_start_phase",
          fields = fields,
        )
      }
    }
  }

  /** Normalizes a JSON-RPC id into a key that keeps strings and integral numbers apart. */
  fun requestIdKey(value: Any?): String? {
    // Examples: the string "7" gives "s:7", while 7 and 7.0 both give "n:7". 7.5, NaN and
    // non-numeric ids give null, and such messages are then ignored by the turn tracking.
    if (value is String) return "s:$value"
    if (value is Number) {
      val doubleValue = value.toDouble()
      if (doubleValue.isFinite() && doubleValue % 1.0 == 0.0) return "n:${value.toLong()}"
    }
    return null
  }

  /**
   * Tries a public pid() method by reflection first, then the private fields pid, id and mPid in
   * that order. Null means none worked; callers then fall back to Process.destroy and skip
   * signalling, descendant scans and identity recording.
   */
  fun pidOf(process: Process): Long? {
    val viaMethod = runCatching {
      (Process::class.java.getMethod("pid").invoke(process) as? Number)?.toLong()
    }.getOrNull()
    if (viaMethod != null) return viaMethod
    for (fieldName in listOf("pid", "id", "mPid")) {
      val value = runCatching {
        val field = process.javaClass.getDeclaredField(fieldName)
        field.isAccessible = true
        (field.get(process) as? Number)?.toLong()
      }.getOrNull()
      if (value != null) return value
    }
    return null
  }

  fun emitState(
    state: String,
    message: String? = null,
    processGeneration: Long? = null,
    pid: Long? = null,
    extra: Map<String, Any?>? = null,
  ) {
    // The payload always carries state, a message ("" when null) and a wall-clock timestamp. Keys
    // from extra are written last, so they can override these.
    val payload = mutableMapOf<String, Any?>(
      "state" to state,
      "message" to (message ?: ""),
      "timestamp" to System.currentTimeMillis(),
    )
    if (processGeneration != null) payload["processGeneration"] = processGeneration
    if (pid != null) payload["pid"] = pid
    if (extra != null) {
      for ((key, value) in extra) payload[key] = value
    }
    val channel = statusChannel
    // The sink is read under channel.lock but emitted outside it; with no sink attached, the event
    // is dropped rather than buffered.
    val target = synchronized(channel.lock) { channel.sink } ?: return
    channel.emitter.emit(target, payload)
  }

  fun startStderrReader(session: ProcessSession) {
    // Daemon thread; the reference stored on the session lets drainStreams interrupt a blocked
    // reader.
    val thread = Thread(SessionTask(session, this, 3))
    thread.isDaemon = true
    session.stderrThread = thread
    thread.start()
  }

  fun startStdoutReader(session: ProcessSession) {
    val thread = Thread(SessionTask(session, this, 2))
    thread.isDaemon = true
    session.stdoutThread = thread
    thread.start()
  }

  /**
   * The thread is not stored; stop and awaitExit only observe the session's exitLatch.
   */
  fun startExitWatcher(session: ProcessSession) {
    val thread = Thread(SessionTask(session, this, 1))
    thread.isDaemon = true
    thread.start()
  }

  /**
   * A null expectedGeneration stops whatever is active; otherwise the active generation must
   * match. Example: active generation 5 with expected 4 gives STALE_GENERATION, generation 5 and
   * fullyReaped false; no session with expected 4 gives fullyReaped true. Only a real stop
   * releases the engine slot and marks the generation stopped.
   */
  fun stopActive(timeoutMs: Long, expectedGeneration: Long?): Map<String, Any?> {
    synchronized(startLock) {
      val session = activeProcess
      if (expectedGeneration == null || session != null && session.generation == expectedGeneration) {
        if (session == null) {
          return mapOf(
            "ok" to true,
            "fullyReaped" to true,
            "generation" to null,
            "pid" to null,
            "exitCode" to null,
            "errorCode" to null,
            "message" to "No active Codex process",
          )
        }
        val result = stop(session, timeoutMs)
        EngineSlot.release(EngineOwner.CODEX, session.generation)
        stateStore.markStopped(session.generation)
        return result.toMap()
      }
      return mapOf(
        "ok" to false,
        "fullyReaped" to (session == null),
        "generation" to session?.generation,
        "pid" to null,
        "exitCode" to null,
        "errorCode" to "STALE_GENERATION",
        "message" to "Codex stop rejected for stale generation",
      )
    }
  }

  /**
   * The forced stop of the turns running in process [expectedGeneration]: a turn/interrupt for each
   * turn that the registry holds on it, then up to [timeoutMs] for them to end. The app-server keeps
   * running.
   */
  fun interruptTurn(timeoutMs: Long, expectedGeneration: Long): Map<String, Any?> {
    val token = RuntimeIds.of(expectedGeneration, "codex")
    val turns = synchronized(turnRegistry.lock) { turnRegistry.entriesByConversation.values.filter { it.key.runtimeId == token } }
    val sent = turns.map { NativeTurnInterrupter(context, 1).interruptTurn(NativeTurnStopTarget(expectedGeneration, it.key, it.threadId, it.turnId)) }
    turnRegistry.awaitTurnsEnded(token, timeoutMs)
    return mapOf("ok" to sent.all { it["ok"] == true }, "processGeneration" to expectedGeneration)
  }

  /**
   * Flags the session as stopping and marks its generation before any signal. Stop targets are
   * collected first because children of a dead parent get reparented and no longer appear in its
   * /proc children list.
   */
  internal fun stop(force: ProcessSession, gracefulTimeoutMs: Long): StopResult {
    force.stopping = true
    spawned.set(false)
    stateStore.markStopping(force.generation)
    val targets = collectStopTargets(force)
    val pid = force.pid

    // Without a pid nothing can be signalled, so only Process.destroy is used before the graceful
    // wait.
    if (pid == null) {
      try { force.process.destroy() } catch (e: Exception) {}
      awaitExit(force, gracefulTimeoutMs.coerceAtLeast(0L))
    } else {
      // SIGTERM first, SIGKILL if the process does not exit in time.
      signal(15, pid)
      val exited = awaitExit(force, gracefulTimeoutMs.coerceAtLeast(0L))
      if (!exited) {
        signal(9, pid)
        awaitExit(force, 1500)
      }
    }

    // compareAndSet starts the stream-cleanup thread at most once per session, even if stop is
    // reached twice for it.
    if (force.streamCleanupStarted.compareAndSet(false, true)) {
      val t = Thread(SessionTask(this, force))
      t.isDaemon = true; t.name = "codex-stop-stream-cleanup"; t.start()
    }

    // SIGKILLs every still-live target collected before signalling; dead is true only if all of
    // them are gone within 1500 ms.
    val dead = killAll(targets)

    // Wait for the exit watcher even if interrupted; restore the interrupt flag afterwards.
    var interrupted = false
    // No timeout here: stop returns only after the session's exitLatch opens.
    while (true) {
      try {
        force.exitLatch.await()
        break
      } catch (e: InterruptedException) {
        interrupted = true
      }
    }
    if (interrupted) Thread.currentThread().interrupt()
    drainStreams(force)

    // Completes the most recent turn registered by trackTurnStart as INCOMPLETE. The listener runs
    // outside registry.lock, and its exceptions are swallowed.
    val key = force.lastTaskKey
    if (key != null) {
      val registry = turnRegistry
      val record = synchronized(registry.lock) { registry.completeLocked(key, TurnOutcome.INCOMPLETE) }
      if (record != null) {
        val listener = registry.listener
        if (listener != null) runCatching { listener.invoke(record) }
      }
    }

    val exitCode = force.reapedExitCode
    // Falls back to the current time when the session carries no reap time.
    val at = force.reapedAtMs ?: System.currentTimeMillis()
    recordStop(force, true, exitCode, at, "Codex stopped")

    // Identity check, so a session installed meanwhile is not cleared.
    if (this.activeProcess === force) this.activeProcess = null
    identityStore.clear()
    // The first argument is the kill result, so the report says fully reaped only when every
    // collected pid is gone.
    return StopResult(fullyReaped = dead, generation = force.generation, pid = force.pid, exitCode = exitCode, message = if (dead) "Codex stopped" else "Codex stopped; some descendants may linger")
  }

  /**
   * Polls every 50 ms until no pid is alive or the deadline passes. An interrupt ends polling
   * early and leaves only the final check. Example: a 500 ms timeout allows about ten polls; an
   * empty set returns true at once.
   */
  fun awaitAllDead(pids: LinkedHashSet<Long>, timeoutMs: Long): Boolean {
    if (pids.isEmpty()) return true
    val deadline = SystemClock.elapsedRealtime() + timeoutMs
    do {
      if (pids.none { isAlive(it) }) return true
      try {
        Thread.sleep(50)
      } catch (e: InterruptedException) {
        break
      }
    } while (SystemClock.elapsedRealtime() < deadline)
    return pids.none { isAlive(it) }
  }

  /** Matches a JSON-RPC response to a pending turn/start request and links the returned turn id. */
  fun handleResponse(session: ProcessSession, message: JSONObject) {
    val requestId = requestIdKey(message.opt("id")) ?: return
    // Removing under the lock matches each response at most once; a duplicate or unknown id
    // returns here.
    val pending = synchronized(pendingLock) { session.pendingTurnStarts.remove(requestId) } ?: return
    synchronized(pendingLock) {
      session.pendingTurnStartCount = session.pendingTurnStarts.size
    }
    val result = message.optJSONObject("result")
    var turnId: String? = result?.optJSONObject("turn")?.optString("id")
    // A blank turn id, or an error response without a result, completes the task INCOMPLETE and
    // drops every pending request for that key.
    if (turnId != null && turnId.isBlank()) turnId = null
    if (turnId == null) {
      turnRegistry.complete(pending.key, TurnOutcome.INCOMPLETE)
      clearPending(session, pending.key)
      return
    }
    // A turn/started or turn/completed notification can arrive before this response; handleLine
    // parks it in turnStates, and it is picked up here.
    val state = synchronized(pendingLock) { session.turnStates.remove(Pair(pending.threadId, turnId)) }
    val registry = turnRegistry
    val key = pending.key
    val threadId = pending.threadId
    // The entry is updated only while it still belongs to this key, because the same taskId may
    // since hold a newer key. The (thread, turn) index lets findTurnKey resolve later
    // notifications, and revision rises only on a real change.
    synchronized(registry.lock) {
      val entry = registry.entriesByConversation[key.appConversationId]
      if (entry != null && entry.key == key) {
        var changed = false
        if (!threadId.isBlank() && threadId != entry.threadId) {
          entry.threadId = threadId
          changed = true
        }
        if (!turnId.isBlank() && turnId != entry.turnId) {
          entry.turnId = turnId
          changed = true
        }
        val entryThreadId = entry.threadId
        val entryTurnId = entry.turnId
        if (entryThreadId != null && entryTurnId != null) {
          registry.turnIndex[Pair(entryThreadId, entryTurnId)] = key
        }
        if (changed) registry.revision += 1L
      }
    }
    // A parked TurnStarted is simply dropped, while a parked TurnFinished completes the task
    // immediately.
    val finished = state as? TurnFinished
    if (finished != null) {
      turnRegistry.complete(pending.key, finished.outcome)
      clearPending(session, pending.key)
    }
  }

  /**
   * Removes every pending request carrying the key, not just the first. The cached count is kept
   * in step because handleLine reads it without the lock as a quick filter.
   */
  fun clearPending(session: ProcessSession, key: TaskTurnKey) {
    synchronized(pendingLock) {
      val iterator = session.pendingTurnStarts.entries.iterator()
      while (iterator.hasNext()) {
        if (iterator.next().value.key == key) iterator.remove()
      }
      session.pendingTurnStartCount = session.pendingTurnStarts.size
    }
  }

  fun clearProcess() {
    process = null
    pid = null
  }

  /**
   * Order: the top-level pid, then descendants seen at spawn, then current descendants; the set
   * removes duplicates, and with no pid only the spawn-time snapshot remains.
   */
  fun collectStopTargets(force: ProcessSession): LinkedHashSet<Long> {
    val out = linkedSetOf<Long>()
    val pid = force.pid
    if (pid != null) out.add(pid)
    out.addAll(force.descendantPids)
    if (pid != null) {
      out.addAll(descendantsOf(pid))
    }
    return out
  }

  /** Sends the line to the sink, or keeps the most recent 256 lines while no sink is attached. */
  fun deliverOrBuffer(
    line: String,
    generation: Long,
    target: EventSink?,
    buffer: ArrayDeque<Pair<String, Long>>,
    lock: Any,
  ) {
    val payload = mapOf("line" to line, "processGeneration" to generation)
    synchronized(lock) {
      if (target != null) {
        sendToSink(target, payload)
      } else {
        // Example: with 256 lines buffered, the 257th evicts the oldest. Sending also happens
        // under the lock, so delivery and buffering never interleave.
        if (buffer.size >= 256) buffer.removeFirst()
        buffer.addLast(Pair(line, generation))
      }
    }
  }

  fun handleLine(line: String, session: ProcessSession) {
    // The substring test avoids parsing JSON unless native stop requests are outstanding. A
    // response whose id is registered is counted as acknowledged and returns before forwarding;
    // any other line falls through.
    if (session.nativeStopCount > 0 && line.contains("native-stop-")) {
      val message = runCatching { JSONObject(line) }.getOrNull()
      if (message != null) {
        val method = message.optString("method")
        if (method.isEmpty() && (message.has("result") || message.has("error"))) {
          val requestId = requestIdKey(message.opt("id"))
          if (requestId != null) {
            synchronized(pendingLock) {
              // Responses to native stop requests are consumed and not forwarded.
              if (session.nativeStopRequests.containsKey(requestId)) {
                session.nativeStopRequests.remove(requestId)
                session.nativeStopCount = session.nativeStopRequests.size
                session.lastNativeStopId = requestId
                session.nativeStopAckCount++
                return
              }
            }
          }
        }
      }
    }

    // Lines are parsed only if they may be a response while turn starts are pending, or contain
    // one of the turn-related markers; all other lines skip straight to forwarding.
    if (session.pendingTurnStartCount > 0 && line.contains("\"result\"") ||
      line.contains("turn/started") || line.contains("turn/completed") ||
      line.contains("\"willRetry\"") || line.contains("\"error\"")
    ) {
      val message = runCatching { JSONObject(line) }.getOrNull()
      if (message != null) {
        val method = message.optString("method")
        // A message with a method is a notification; one without is treated as a response and
        // matched by handleResponse.
        if (method.isNotEmpty()) {
          when (method) {
            "turn/completed" -> {
              val params = message.optJSONObject("params")
              if (params != null) {
                val threadId = params.optString("threadId").takeUnless { it.isBlank() }
                if (threadId != null) {
                  val turn = params.optJSONObject("turn")
                  if (turn != null) {
                    val turnId = turn.optString("id").takeUnless { it.isBlank() }
                    if (turnId != null) {
                      // Only status "completed" counts as success; any other or missing status is
                      // INCOMPLETE.
                      val outcome = if (turn.optString("status") == "completed") {
                        TurnOutcome.SUCCEEDED
                      } else {
                        TurnOutcome.INCOMPLETE
                      }
                      // With no indexed key yet, the response linking this turn has not arrived,
                      // so the outcome is parked for handleResponse.
                      val key = findTurnKey(session, threadId, turnId)
                      if (key == null) {
                        recordTurnState(session, threadId, turnId, TurnFinished(outcome))
                      } else {
                        turnRegistry.complete(key, outcome)
                        clearPending(session, key)
                      }
                    }
                  }
                }
              }
            }
            "error" -> {
              val params = message.optJSONObject("params")
              // Errors flagged willRetry leave the turn open; other errors carrying both thread
              // and turn ids finish it as INCOMPLETE.
              if (params != null && !params.optBoolean("willRetry", false)) {
                val threadId = params.optString("threadId").takeUnless { it.isBlank() }
                if (threadId != null) {
                  val turnId = params.optString("turnId").takeUnless { it.isBlank() }
                  if (turnId != null) {
                    val key = findTurnKey(session, threadId, turnId)
                    if (key == null) {
                      recordTurnState(session, threadId, turnId, TurnFinished(TurnOutcome.INCOMPLETE))
                    } else {
                      turnRegistry.complete(key, TurnOutcome.INCOMPLETE)
                      clearPending(session, key)
                    }
                  }
                }
              }
            }
            "turn/started" -> {
              val params = message.optJSONObject("params")
              if (params != null) {
                val threadId = params.optString("threadId").takeUnless { it.isBlank() }
                if (threadId != null) {
                  val turn = params.optJSONObject("turn")
                  if (turn != null) {
                    val turnId = turn.optString("id").takeUnless { it.isBlank() }
                    // A start is recorded only for turns not yet linked to a task; it never
                    // completes anything.
                    if (turnId != null && findTurnKey(session, threadId, turnId) == null) {
                      recordTurnState(session, threadId, turnId, TurnStarted)
                    }
                  }
                }
              }
            }
          }
        } else {
          handleResponse(session, message)
        }
      }
    }

    // Every line, including those parsed above, is forwarded with its generation. After
    // outputDropped is set, later lines of this session are discarded even if a sink attaches.
    val payload = mapOf("line" to line, "processGeneration" to session.generation)
    synchronized(streamLock) {
      if (!session.outputDropped.get()) {
        val s = this.sink
        if (s != null) {
          sendToSink(s, payload)
        } else if (outputBuffer.offer(line, session.generation)) {
          session.outputDropped.set(true)
        }
      }
    }
  }

  /**
   * A missing /proc entry means gone. Signal 0 probes existence without delivering anything, and
   * on an errno failure the /proc check is repeated as the answer.
   */
  fun isAlive(pid: Long): Boolean {
    if (!File("/proc/$pid").exists()) return false
    return try {
      Os.kill(pid.toInt(), 0)
      true
    } catch (e: ErrnoException) {
      File("/proc/$pid").exists()
    }
  }

  fun recordTurnState(session: ProcessSession, threadId: String, turnId: String, state: TurnState) {
    synchronized(pendingLock) {
      val turn = Pair(threadId, turnId)
      val existing = session.turnStates[turn]
      // A finished turn is never overwritten, and a start never replaces a known state.
      if (existing !is TurnFinished) {
        // A start arriving after a known state is ignored; a new finished state replaces a parked
        // start.
        if (state is TurnStarted && existing != null) return
        session.turnStates[turn] = state
        // Keeps at most 16 entries by removing the first key the map's iterator yields. Example:
        // storing a 17th turn evicts one entry.
        while (session.turnStates.size > 16) {
          val iterator = session.turnStates.keys.iterator()
          iterator.next()
          iterator.remove()
        }
      }
    }
  }

  /**
   * Delivery goes through mainThreadRunner. Throwables that isFatalThrowable accepts are recorded
   * and rethrown; all others are recorded, and the method returns false.
   */
  fun sendToSink(s: EventSink?, payload: Map<String, Any?>): Boolean {
    if (s == null) return false
    return try {
      mainThreadRunner.invoke(SinkDelivery(0, s, payload)) as Boolean
    } catch (e: Throwable) {
      if (isFatalThrowable(e)) {
        DiagnosticsRecorder.recordCrash(e, "codex_sink", null)
        throw e
      }
      DiagnosticsRecorder.recordCaught("codex_sink", e)
      false
    }
  }

  // Reaps a process left over from a failed start; true when none remains.
  fun reapActive(): Boolean {
    val p = process ?: return true
    // On failure the process and pid are kept, so start refuses now and retries the reap next
    // time.
    if (!terminateProcess(p, pid)) return false
    process = null; pid = null
    return true
  }

  fun terminateProcess(process: Process, pid: Long?): Boolean {
    // Descendants are read before destroy, since reparented children vanish from the parent's list
    // once it dies.
    val before: Set<Long> =
      if (pid != null) runCatching { descendantsOf(pid) }.getOrDefault(emptySet()) else emptySet()
    // destroy and destroyForcibly are sent back to back, followed by one wait of up to a second.
    // If isAlive throws, the process counts as alive.
    runCatching { process.destroy() }
    runCatching { process.destroyForcibly() }
    runCatching { process.waitFor(1000, TimeUnit.MILLISECONDS) }
    if (runCatching { process.isAlive }.getOrDefault(true)) return false
    if (pid == null) return true

    val targets = linkedSetOf(pid)
    targets.addAll(before)
    targets.addAll(runCatching { descendantsOf(pid) }.getOrDefault(emptySet()))
    // Then the pid and every descendant seen before or after must be gone within 500 ms.
    return awaitAllDead(targets, 500)
  }

  fun recordStop(
    force: ProcessSession,
    expected: Boolean,
    exitCode: Int?,
    at: Long,
    message: String,
  ) {
    val channel = statusChannel
    val generation = force.generation
    // Delivery happens under channel.lock. Example: with a last exit for generation 5, generation
    // 4 is ignored, 5 redelivers the stored event, and 6 replaces and delivers.
    val info = ExitInfo(generation, at, exitCode, expected, force.pid, message)
    synchronized(channel.lock) {
      val last = channel.lastExit
      if (last != null) {
        val lastGeneration = last.info.generation
        // Older generations never replace a newer exit; the same one is re-delivered.
        if (generation <= lastGeneration) {
          if (generation == lastGeneration) {
            val target = channel.sink
            if (target != null) channel.deliverExit(last, target)
          }
          return
        }
      }
      val event = ExitEvent(info)
      channel.lastExit = event
      val target = channel.sink
      if (target != null) channel.deliverExit(event, target)
    }
  }

  /** Registers an outgoing turn/start request so its response can be linked to the task. */
  fun trackTurnStart(session: ProcessSession, line: String, taskId: String?, clientId: String?): TurnStartResult {
    // Returns TurnStartIgnored on a blank task or client id, non-JSON input, another method, a
    // non-integral id or a missing threadId.
    if (taskId == null || taskId.isBlank()) return TurnStartIgnored
    if (clientId == null || clientId.isBlank()) return TurnStartIgnored
    val message = runCatching { JSONObject(line) }.getOrNull() ?: return TurnStartIgnored
    if (message.optString("method") != "turn/start") return TurnStartIgnored
    val requestId = requestIdKey(message.opt("id")) ?: return TurnStartIgnored
    val params = message.optJSONObject("params")
    if (params != null) {
      val threadId = params.optString("threadId").takeUnless { it.isBlank() }
      if (threadId != null) {
        // The runtime id binds the key to this generation; findTurnKey compares against it.
        val runtimeId = RuntimeIds.of(session.generation, "codex")
        val key = TaskTurnKey(taskId, runtimeId, clientId)
        // Only a REFUSED_STOPPING admission stops tracking; every other admission result proceeds.
        if (turnRegistry.register(key) == TurnAdmission.REFUSED_STOPPING) return TurnStartRefused
        val pending = PendingTurnStart(key, threadId)
        synchronized(pendingLock) {
          session.pendingTurnStarts[requestId] = pending
          session.pendingTurnStartCount = session.pendingTurnStarts.size
        }
        // Remembered so stop can complete this turn as INCOMPLETE.
        session.lastTaskKey = key
        return TurnStartTracked(requestId)
      }
    }
    return TurnStartIgnored
  }

  fun findTurnKey(session: ProcessSession, threadId: String, turnId: String): TaskTurnKey? {
    val registry = turnRegistry
    // After the index lookup, the key must carry this session's runtime id, so a key from an
    // earlier generation with the same thread and turn ids yields null.
    val key = synchronized(registry.lock) { registry.turnIndex[Pair(threadId, turnId)] }
    if (key != null && key.runtimeId == RuntimeIds.of(session.generation, "codex")) return key
    return null
  }

  fun setProcess(p: Process, pidValue: Long?) {
    process = p; pid = pidValue
  }

  /**
   * Returns the whole subtree below pid, excluding pid itself.
   */
  fun descendantsOf(pid: Long): Set<Long> {
    val out = linkedSetOf<Long>()
    collectDescendants(out, pid)
    return out
  }

  // SIGKILLs every live pid of the tree; ESRCH (already gone) is not reported.
  fun killAll(pids: LinkedHashSet<Long>): Boolean {
    // Liveness is snapshotted before the loop, but the final wait covers the full set, including
    // pids that were already dead.
    for (pid in pids.filter { isAlive(it) }) {
      try {
        Os.kill(pid.toInt(), OsConstants.SIGKILL)
      } catch (e: Throwable) {
        val errno = (e as? ErrnoException)?.errno
        if (errno != OsConstants.ESRCH) Log.w("CodexAppServerProcessManager", "Failed to SIGKILL pid $pid: ${e.message}")
      }
    }
    return awaitAllDead(pids, 1500)
  }

  fun signal(sig: Int, pid: Long) {
    try {
      Os.kill(pid.toInt(), sig)
    } catch (e: Throwable) {
      // ESRCH is benign (already gone)
      val errno = (e as? ErrnoException)?.errno
      if (errno != OsConstants.ESRCH) Log.w("CodexAppServerProcessManager", "Failed to signal pid $pid (signal $sig): ${e.message}")
    }
  }

  fun start(
    binaryPath: String,
    codexHomePath: String,
    workingDir: String?,
    args: List<String>,
    extraEnv: Map<String, String>?,
    generationOut: AtomicLong,
    listener: StartListener,
  ): Map<String, Any?> {
    var resolvedCmd = binaryPath
    // Taken from the last path component of codexHomePath, or "default" when blank; it is used
    // only as profileId in diagnostics.
    val genTag = if (!codexHomePath.isBlank()) File(codexHomePath).name else "default"
    recordStartPhase("binary_resolved", profileId = genTag)
    // A relative name resolves under filesDir. Example: "codex" becomes
    // <filesDir>/codex-engine/bin/codex.
    if (!File(binaryPath).isAbsolute) {
      resolvedCmd = File(context.filesDir, "codex-engine/bin/$binaryPath").absolutePath
    }

    val binary = File(resolvedCmd)
    if (!binary.exists()) {
      recordStartPhase("binary_not_found", profileId = genTag, errorCode = "BINARY_NOT_FOUND")
      emitState("error", "Codex binary not found at " + binary.absolutePath)
      return mapOf("ok" to false, "errorCode" to "BINARY_NOT_FOUND", "message" to "Codex binary not found")
    }
    if (!binary.canExecute()) {
      recordStartPhase("binary_not_executable", profileId = genTag, errorCode = "BINARY_NOT_EXECUTABLE")
      emitState("error", "Codex binary is not executable: " + binary.absolutePath)
      return mapOf("ok" to false, "errorCode" to "BINARY_NOT_EXECUTABLE", "message" to "Codex binary not executable")
    }

    // HOME is the parent of codexHomePath, or the path itself when it has no parent, and
    // <filesDir>/codex-home when the path is blank. The working directory defaults to HOME, and
    // CODEX_HOME defaults to HOME/.codex.
    val parentDir = if (!codexHomePath.isBlank()) (File(codexHomePath).parentFile ?: File(codexHomePath)) else File(context.filesDir, "codex-home")
    val workDir = if (workingDir != null && !workingDir.isBlank()) File(workingDir) else parentDir
    workDir.mkdirs()
    val codexHome = if (!codexHomePath.isBlank()) File(codexHomePath) else File(parentDir, ".codex")
    codexHome.mkdirs()
    File(codexHome, "tmp").mkdirs()

    synchronized(startLock) {
      val prior = activeProcess
      if (prior != null) {
        recordStartPhase("prior_stopping", prior.generation, genTag)
        // The prior session gets a 3000 ms grace period before a new generation number is drawn.
        stop(prior, 3000)
        recordStartPhase("prior_stopped", prior.generation, genTag)
      }
      val gen = generationCounter.incrementAndGet()

      // Reaps a process left by an earlier failed start; if it still cannot be reaped, nothing is
      // spawned.
      if (!reapActive()) {
        recordStartPhase("orphan_not_reaped", gen, genTag, errorCode = "ENGINE_ORPHAN_NOT_REAPED")
        runCatching {
          emitState("error", "Previous Codex process could not be reaped; refusing to start", processGeneration = gen)
        }
        return mapOf("ok" to false, "errorCode" to "ENGINE_ORPHAN_NOT_REAPED", "message" to "Previous Codex process could not be reaped; refusing to start")
      }

      val owner = EngineSlot.holder.get().owner
      val lifecycle = stateStore.snapshot()
      if (owner == EngineOwner.NONE) {
        // No engine holds the slot: reclaim a leftover process recorded in the identity file.
        val reclaim = identityStore.reclaim(true)
        // Reclaimed but not fully reaped means a leftover may still run, so start refuses.
        if (reclaim.reclaimed && !reclaim.fullyReaped) {
          recordStartPhase("orphan_not_reaped", gen, genTag, reclaim.targetPid, "ENGINE_ORPHAN_NOT_REAPED")
          val engineName = reclaim.engineName
          emitState(
            "error",
            "Leftover " + (engineName ?: "engine") + " process " + reclaim.targetPid + " could not be fully reaped; refusing to start",
            processGeneration = gen,
          )
          val name = reclaim.engineName ?: "engine"
          return mapOf(
            "ok" to false,
            "errorCode" to "ENGINE_ORPHAN_NOT_REAPED",
            "message" to "Leftover " + name + " process " + reclaim.targetPid + " could not be fully reaped",
          )
        }
        if (reclaim.reclaimed) {
          recordStartPhase("orphan_reclaimed", gen, genTag, reclaim.targetPid)
        }
      } else if (owner == EngineOwner.CODEX && lifecycle.phase == LifecyclePhase.STOPPING) {
        // A previous Codex generation is still marked as stopping.
        val reclaim = identityStore.reclaim(true)
        DiagnosticsRecorder.leaveBreadcrumb(
          "orphan_reclaim",
          mapOf(
            "verdict" to reclaim.verdict.name,
            "reclaimed" to reclaim.reclaimed,
            "fullyReaped" to reclaim.fullyReaped,
            "targetPid" to reclaim.targetPid,
          ),
        )
        if (reclaim.reclaimed && !reclaim.fullyReaped) {
          val message = "Previous Codex process " + (reclaim.targetPid ?: "?").toString() + " could not be fully reaped; refusing to start"
          recordStartPhase("orphan_not_reaped", gen, genTag, reclaim.targetPid, "ENGINE_ORPHAN_NOT_REAPED")
          emitState("error", message, processGeneration = gen)
          return mapOf("ok" to false, "errorCode" to "ENGINE_ORPHAN_NOT_REAPED", "message" to message)
        }
        // The stale stopping generation is released and marked stopped, so the slot can be
        // acquired below.
        EngineSlot.release(EngineOwner.CODEX, lifecycle.generation)
        stateStore.markStopped(lifecycle.generation)
        if (reclaim.reclaimed) {
          recordStartPhase("same_owner_orphan_reclaimed", gen, genTag, reclaim.targetPid)
        }
      } else if (owner != EngineOwner.CODEX) {
        // Another owner holds the slot: the auditor uses ownerRunning to decide whether the slot
        // leaked. Only an unreaped leak refuses; reclaimed, released and clean outcomes continue.
        // A CODEX owner not in STOPPING matches no branch and is left to tryAcquire.
        when (val audit = slotAuditor.audit(ownerRunning)) {
          is SlotLeakNotReaped -> {
            recordStartPhase("slot_leak_not_reaped", gen, genTag, audit.pid, "ENGINE_ORPHAN_NOT_REAPED")
            emitState(
              "error",
              "Leaked " + audit.owner + " engine slot could not be reclaimed (pid " + (audit.pid ?: "unknown") + "); refusing to start",
              processGeneration = gen,
            )
            return mapOf(
              "ok" to false,
              "errorCode" to "ENGINE_ORPHAN_NOT_REAPED",
              "owner" to audit.owner.name,
              "message" to "Leaked " + audit.owner + " engine slot could not be reclaimed",
            )
          }
          is SlotLeakReclaimed -> recordStartPhase("slot_leak_reclaimed", gen, genTag, audit.pid)
          is SlotStaleReleased -> recordStartPhase("slot_stale_released", gen, genTag, hadStaleRecord = audit.hadStaleRecord)
          SlotClean -> {}
        }
      }

      // Published before acquisition, so the caller learns the generation even when a later step
      // fails.
      generationOut.set(gen)
      stateStore.markStarting(gen)
      // A non-null conflict means another holder; describeConflict adds details, and those merge
      // into the returned map.
      val conflict = EngineSlot.tryAcquire(EngineOwner.CODEX, gen)
      if (conflict != null) {
        recordStartPhase("mutex_busy", gen, genTag, errorCode = "ENGINE_MUTEX_BUSY")
        val details = EngineSlot.describeConflict(conflict, ownerRunning.invoke(conflict.owner) as Boolean)
        val message = "${conflict.owner} engine is already running; stop it first"
        emitState("error", message, processGeneration = gen, extra = details)
        stateStore.markStopped(gen)
        return mapOf("ok" to false, "message" to message) + details
      }

      // Declared outside the try so the catch block can reap a process that was spawned before the
      // failure.
      var process: Process? = null
      var pid: Long? = null
      try {
        recordStartPhase("mutex_acquired", gen, genTag)
        emitState("starting", processGeneration = gen)
        val command = buildCommand(args, resolvedCmd)
        val runtimeDir = File(context.filesDir, "bririlor-runtime")
        val supervisor = File(runtimeDir, "tmp/ptrace_seccomp_supervisor")
        val launchCommand = wrapWithSupervisor(supervisor, command, ManagerCallbacks(this, 0))
        // wrapWithSupervisor returns the same list instance when it cannot wrap, hence the
        // reference comparison.
        if (launchCommand === command) {
          Log.w(
            "CodexAppServerProcessManager",
            "ptrace supervisor unavailable at " + supervisor.absolutePath + "; Codex tool children will fail with SIGSYS (exit 159)",
          )
        }
        val pb = ProcessBuilder(launchCommand)
        pb.directory(workDir)
        // Later writes win: fixed identity and paths first, then PATH, runtime variables, egress
        // settings, CA paths and caller extraEnv. Proxy keys are written last.
        val env = pb.environment()
        env["HOME"] = parentDir.absolutePath
        env["CODEX_HOME"] = codexHome.absolutePath
        env["TMPDIR"] = File(codexHome, "tmp").absolutePath
        env["USER"] = "bririlor"
        env["LOGNAME"] = "bririlor"
        prepareRuntimeHome(parentDir, runtimeDir)
        env["PATH"] = buildPathEnv(context.filesDir.absolutePath, context.applicationInfo.nativeLibraryDir)
        for ((key, value) in runtimeEnv(runtimeDir)) env[key] = value

        // A failing proxy start is logged by exception class only, and start continues with the
        // fallback environment.
        val proxy = try {
          egressStarter.invoke() as String?
        } catch (e: Throwable) {
          Log.w("CodexAppServerProcessManager", "EGRESS_START_FAIL cause=" + e.javaClass.simpleName)
          null
        }
        // A DNS bridge failure is logged, and start continues without it.
        try {
          SlotClean.dnsBridge.start(context)
        } catch (e: Exception) {
          Log.w("CodexAppServerProcessManager", "EGRESS_DNS_BRIDGE_FAIL cause=" + e.javaClass.simpleName)
        }
        @Suppress("UNCHECKED_CAST")
        val fallbackEnv: Map<String, String> = if (proxy == null) {
          runCatching { egressEnvProvider.invoke() as Map<String, String> }.getOrDefault(emptyMap())
        } else {
          emptyMap()
        }
        val egressEnv = EgressEnv.build(proxy, fallbackEnv)
        for ((key, value) in egressEnv) env[key] = value

        // The same CA bundle path is given to curl, git and Python requests; SSL_CERT_FILE is set
        // only when a cert file is present.
        val certs = loadCertPaths(File(context.filesDir, "bririlor-runtime"))
        val caBundle = certs.caBundleFile()
        if (caBundle != null) {
          env["CURL_CA_BUNDLE"] = caBundle.absolutePath
          env["GIT_SSL_CAINFO"] = caBundle.absolutePath
          env["REQUESTS_CA_BUNDLE"] = caBundle.absolutePath
        }
        val certFile = certs.certFile()
        if (certFile != null) env["SSL_CERT_FILE"] = certFile.absolutePath
        if (extraEnv != null) {
          for ((key, value) in extraEnv) env[key] = value
        }
        // With a running egress proxy its settings win over caller-provided values.
        if (proxy != null) {
          val proxyEntries = LinkedHashMap<String, String>()
          for ((key, value) in egressEnv) {
            // Example: a proxy key set by extraEnv is overwritten by the egress value when a proxy
            // is running and EgressEnv.isProxyKey accepts the key.
            if (EgressEnv.isProxyKey(key)) proxyEntries[key] = value
          }
          for ((key, value) in proxyEntries) env[key] = value
        }

        recordStartPhase("process_starting", gen, genTag)
        val started = processStarter.invoke(pb) as Process
        process = started
        val startedPid = pidOf(started)
        pid = startedPid

        // The listener receives the process and pid before the session exists; listener.clear
        // undoes this on a clean failure.
        listener.attachProcess(started)
        listener.attachPid(startedPid)
        DiagnosticsRecorder.leaveBreadcrumb("codex_spawned", mapOf("pid" to startedPid, "generation" to gen))
        // The session is published before the reader threads start, so stop and handleLine see the
        // same object. The spawn-time descendant snapshot feeds collectStopTargets.
        val session = ProcessSession(gen, started, startedPid)
        activeProcess = session
        spawned.set(true)
        if (startedPid != null) {
          session.descendantPids = runCatching { descendantsOf(startedPid) }.getOrDefault(emptySet())
        }
        stateStore.state.set(LifecycleState(LifecyclePhase.ACTIVE, gen))
        // Recorded so a later start that finds the slot free or stopping can reclaim this pid
        // through identityStore.reclaim.
        if (startedPid != null) identityStore.record(startedPid, "CODEX")
        startStdoutReader(session)
        startStderrReader(session)
        startExitWatcher(session)
        emitState("ready", processGeneration = gen, pid = startedPid)
        Log.i("CodexAppServerProcessManager", "Codex app-server started gen=$gen pid=$startedPid")
        recordStartPhase("process_started", gen, genTag, startedPid)

        return mapOf("ok" to true, "processGeneration" to gen, "pid" to startedPid)
      } catch (e: Throwable) {
        val spawnedProcess = process
        if (spawnedProcess != null && !terminateProcess(spawnedProcess, pid)) {
          // Keep the slot and remember the process so the next start can reap it.
          activeProcess = null
          spawned.set(false)
          setProcess(spawnedProcess, pid)
          if (pid != null) identityStore.record(pid, "CODEX")
          stateStore.markStopping(gen)
          val message = "A spawned Codex process " + (pid ?: "?").toString() +
            " could not be reaped after the start failed; refusing to release the slot"
          emitState("error", message, processGeneration = gen)
          recordStartPhase("process_spawn_not_reaped", gen, genTag, pid, "ENGINE_ORPHAN_NOT_REAPED")
          return mapOf("ok" to false, "errorCode" to "ENGINE_ORPHAN_NOT_REAPED", "message" to message)
        }
        // Clean failure: listener, session, stored process and identity record are reset, then the
        // slot is released and the generation marked stopped.
        listener.clear()
        activeProcess = null
        spawned.set(false)
        clearProcess()
        identityStore.clear()
        EngineSlot.release(EngineOwner.CODEX, gen)
        stateStore.markStopped(gen)
        emitState("error", e.message ?: "Codex start failed", processGeneration = gen)

        Log.e("CodexAppServerProcessManager", "Codex start failed gen=$gen", e)
        recordStartPhase("start_error", gen, genTag, errorCode = "START_FAILED")
        return mapOf("ok" to false, "errorCode" to "START_FAILED", "message" to (e.message ?: "Codex start failed"))
      }
    }
  }
}

/** The manager's callbacks, by kind, as the function type the caller takes ([ProcessEventHandler]). */
@Suppress("UNCHECKED_CAST")
private fun <T> ManagerCallbacks(manager: CodexProcessManager, kind: Int): T = ProcessEventHandler(manager, kind) as T

// The first-commit names this manager uses for the engine slot, the turn registry, the process
// session's fields and the runtime helpers, joined to the classes that hold them.
private typealias EngineOwner = LeaseOwner
private typealias SessionTask = CodexStreamTask
private typealias TurnOutcome = PendingKind
private typealias LifecyclePhase = IdlePhase
private typealias LifecycleState = PhaseSnapshot
private typealias SlotLeakNotReaped = NotReaped
private typealias SlotLeakReclaimed = ReapedOutcome
private typealias SlotStaleReleased = ReleasedStaleOutcome
private typealias ExitInfo = CodexTerminalState
private typealias ExitEvent = DeliveryEntry
private typealias TurnStartResult = BaseFailure
private typealias TurnStartTracked = RegisteredState
private typealias TurnAdmission = StartResult
private typealias StartListener = ProcessState
private typealias EngineIdentityStore = PidLockFile
private val TurnStartRefused: BaseFailure get() = TurnStoppingResult

private object EngineSlot {
    fun release(owner: LeaseOwner, generation: Long) = EngineMutex.release(owner, generation)
    fun tryAcquire(owner: LeaseOwner, generation: Long): OwnerSnapshot? = EngineMutex.acquire(owner, generation)
    @Suppress("UNCHECKED_CAST")
    fun describeConflict(conflict: OwnerSnapshot, ownerRunning: Boolean) =
        EngineMutex.busyAttributes(conflict, ownerRunning) as Map<String, Any?>
    @Suppress("UNCHECKED_CAST")
    val holder: java.util.concurrent.atomic.AtomicReference<Slot>
        get() = EngineMutex.slot as java.util.concurrent.atomic.AtomicReference<Slot>
}
private object EgressEnv {
    fun build(proxyUrl: String?, fallback: Map<String, String>) = ProxyEnvBuilder.buildProxyEnv(proxyUrl, fallback)
    fun isProxyKey(key: String) = ProxyEnvBuilder.isProxyEnvKey(key)
}
private object RuntimeIds {
    fun of(generation: Long, engine: String) = TokenCodec.currentToken(generation, engine)
}
private object TurnRegistryProvider {
    fun get(): TurnRegistry = ServiceHolder.transport
}
private val SlotClean.dnsBridge get() = LocalDnsServer

private fun buildCommand(args: List<String>, codexPath: String) = RuntimeSupport.buildAppServerCommand(args, codexPath)
private fun wrapWithSupervisor(supervisor: File, command: ArrayList<String>, log: (String) -> Unit) =
    RuntimeSupport.runSupervisor(supervisor, command, log)
private fun prepareRuntimeHome(sshDir: File, runtimeRoot: File) = RuntimeSupport.setupGitAndSsh(sshDir, runtimeRoot)
private fun buildPathEnv(runtimeRoot: String?, existingPath: String?) = RuntimeSupport.buildPath(runtimeRoot, existingPath)
private fun runtimeEnv(runtimeRoot: File) = RuntimeSupport.buildEnvironment(runtimeRoot)
private fun loadCertPaths(runtimeRoot: File) = RuntimeSupport.findCaBundle(runtimeRoot)
private fun isFatalThrowable(t: Throwable) = RuntimeSupport.isFatalError(t)

private val ProcessSession.exitLatch get() = reaped
private val ProcessSession.streamCleanupStarted get() = sessionClosed
private var ProcessSession.lastTaskKey: TaskTurnKey?
    get() = taskTurnKey
    set(value) { taskTurnKey = value }
private val ProcessSession.pendingTurnStarts get() = pendingTurnWrites
private var ProcessSession.pendingTurnStartCount: Int
    get() = pendingTurnWriteCount
    set(value) { pendingTurnWriteCount = value }
private val ProcessSession.turnStates get() = parkedTurnEvents
private var ProcessSession.nativeStopCount: Int
    get() = nativeInterruptPendingCount
    set(value) { nativeInterruptPendingCount = value }
private val ProcessSession.nativeStopRequests get() = nativeInterruptRequests
private var ProcessSession.lastNativeStopId: String?
    get() = lastNativeInterruptAckId
    set(value) { lastNativeInterruptAckId = value }
private var ProcessSession.nativeStopAckCount: Int
    get() = nativeInterruptAckCount
    set(value) { nativeInterruptAckCount = value }
private val ProcessSession.outputDropped get() = stdoutProtocolGap

private fun TurnRegistry.completeLocked(key: TaskTurnKey, outcome: PendingKind) = recordTerminal(key, outcome)
private val TurnRegistry.listener get() = terminalListener
private fun TurnRegistry.complete(key: TaskTurnKey, outcome: PendingKind) = terminate(key, outcome)
private val TurnRegistry.turnIndex get() = turnKeys
private fun TurnRegistry.register(key: TaskTurnKey) = startTurn(key)
private var app.task.PendingAction.threadId: String?
    get() = label
    set(value) { label = value }
private var app.task.PendingAction.turnId: String?
    get() = payload
    set(value) { payload = value }
private val TaskTurnKey.runtimeId: String get() = nativeInstanceToken

private fun PidLockFile.clear() = deleteFile()
private fun PidLockFile.reclaim(forceClaim: Boolean) = readStatus(forceClaim)
private fun PidLockFile.record(pid: Long, owner: String) = writeRecord(pid, owner)
private val ReclaimResult.reclaimed: Boolean get() = hasPid()
private val ReclaimResult.targetPid: Long? get() = pid
private val ReclaimResult.engineName: String? get() = owner
private val ReclaimResult.verdict get() = verification
private val DeliveryEntry.info: CodexTerminalState get() = state
private fun LogRateLimiter.offer(line: String, generation: Long) = recordLine(line, generation)
private fun ProcessState.attachProcess(process: Process) = setProcess(process)
private fun ProcessState.attachPid(pid: Long?) = setPid(pid)
