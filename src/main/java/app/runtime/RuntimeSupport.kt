/*
 * Supports a bundled command-line runtime: it builds PATH, environment maps and the app-server
 * command line, deploys executables by comparing hashes, and seeds SSH and git config files that
 * are then linked into place. It also builds the ongoing keep-alive notification from the shared
 * task status tracker, reading the tracker's fields under its lock, and can add a promoted-chip
 * request, a dismiss intent and a stop action whose nonce comes from a shared registry. A small
 * DER reader checks P-256 public keys, and the key-failure helpers classify an exception by
 * walking its cause chain. runGuarded and postToMain send failures to the diagnostics recorder and
 * rethrow only VM errors and ThreadDeath.
 */
package app.runtime

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.system.Os
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.diagnostics.DiagnosticsRecorder
import app.diagnostics2.ForegroundPackage
import app.task.NotificationPrefs
import app.task.PromotionPlan
import app.task.StopActionNonces
import app.task.StopActionPlan
import app.task.TaskStatusLabels
import app.task.TaskStatusResources
import app.task.TaskStatusTracker
import app.tls.CaBundles
import com.bririlor.bririlor.BririlorKeepAliveService
import com.bririlor.bririlor.MainActivity
import com.bririlor.bririlor.tasknotification.TaskPromotionDismissReceiver
import com.bririlor.bririlor.tasknotification.TaskStopActionReceiver
import io.flutter.plugin.common.EventChannel.EventSink
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.net.URLEncoder
import java.nio.file.Files
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.ProviderException
import java.security.UnrecoverableEntryException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TimeZone

object RuntimeSupport {
  /**
   * Because this is a volatile var, the posting function can be swapped at run time. postToMain
   * treats a false return as a rejected post.
   */
  @Volatile var mainThreadPoster: (Runnable) -> Boolean = { runnable -> Handler(Looper.getMainLooper()).post(runnable) }

  /**
   * A host containing a colon is wrapped in brackets unless it already starts with one. For
   * example, "::1" becomes "[::1]", while "localhost" is returned unchanged.
   */
  fun bracketIpv6Host(host: String): String = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host

  fun buildNoProxyList(hosts: String): List<String> =
    mutableSetOf("localhost", "127.0.0.1", "::1").apply {
      hosts.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach(::add)
    }.toList()

  /**
   * The fixed prefix comes first, so caller arguments are appended after the two -c overrides.
   */
  fun buildAppServerCommand(args: List<String>, codexPath: String): ArrayList<String> =
    ArrayList(listOf(codexPath, "app-server", "--stdio", "-c", "features.plugins=false", "-c", "tools.update_plan.enabled=true")).apply { addAll(args) }

  /**
   * A null or blank value is skipped rather than joined as an empty entry. With both values null,
   * the result is just the three system directories.
   */
  fun buildPath(runtimeRoot: String?, existingPath: String?): String {
    val parts = mutableListOf<String>()
    // The runtime bin directory comes first so it shadows the system binaries, and the inherited
    // PATH comes last. For example, ("/r", "/usr/x") gives
    // /r/bririlor-runtime/bin:/system/bin:/system/xbin:/vendor/bin:/usr/x.
    runtimeRoot?.takeIf(String::isNotBlank)?.let { parts.add("$it/bririlor-runtime/bin") }
    parts.addAll(listOf("/system/bin", "/system/xbin", "/vendor/bin"))
    existingPath?.takeIf(String::isNotBlank)?.let(parts::add)
    return parts.joinToString(":")
  }

  /**
   * Each variable is added only when its file or directory exists under runtimeRoot, so the map
   * can be empty. The keys are distinct, so insertion order is the only effect of chaining.
   * Building the map also runs writeFontconfig, which may write files.
   */
  fun buildEnvironment(runtimeRoot: File): LinkedHashMap<String, String> {
    val binDir = File(runtimeRoot, "bin")
    val rootfsDir = File(runtimeRoot, "rootfs")
    fun LinkedHashMap<String, String>.updateFrom(environment: Map<String, String>): LinkedHashMap<String, String> = apply {
      environment.forEach { (key, value) -> put(key, value) }
    }
    val shellPath = File(binDir, "bash").takeIf(File::isFile)?.let { mapOf("SHELL" to it.absolutePath) } ?: emptyMap()
    val nodePath = File(runtimeRoot, "node/lib/node_modules").takeIf(File::isDirectory)?.let { mapOf("NODE_PATH" to it.absolutePath) } ?: emptyMap()
    val gitExec = File(binDir, "git-core").takeIf(File::isDirectory)?.let { mapOf("GIT_EXEC_PATH" to it.absolutePath) } ?: emptyMap()
    val gitTemplate = File(rootfsDir, "usr/share/git-core/templates").takeIf(File::isDirectory)?.let { mapOf("GIT_TEMPLATE_DIR" to it.absolutePath) } ?: emptyMap()
    // TZ is only set together with TZDIR, and it uses the device's default zone id.
    val zoneinfo = File(rootfsDir, "usr/share/zoneinfo").takeIf(File::isDirectory)?.let { mapOf("TZDIR" to it.absolutePath, "TZ" to TimeZone.getDefault().id) } ?: emptyMap()
    val fontconfig = writeFontconfig(runtimeRoot)?.let { mapOf("FONTCONFIG_FILE" to it) } ?: emptyMap()
    return LinkedHashMap<String, String>()
      .updateFrom(shellPath).updateFrom(nodePath).updateFrom(gitExec)
      .updateFrom(gitTemplate).updateFrom(zoneinfo).updateFrom(fontconfig)
  }

  /**
   * When the supervisor is an executable file, its absolute path is prepended. Otherwise exactly
   * one issue tag is logged and the inner command is returned as is, so the process still starts
   * without the wrapper.
   */
  fun runSupervisor(supervisor: File, innerCommand: ArrayList<String>, diagnosticLog: (String) -> Unit): List<String> {
    val supervisorIssue = when {
      !supervisor.exists() || !supervisor.isFile -> "supervisor_missing"
      !supervisor.canExecute() -> "supervisor_not_executable"
      else -> null
    }
    if (supervisorIssue != null) { diagnosticLog.invoke(supervisorIssue); return innerCommand }
    return listOf(supervisor.absolutePath) + innerCommand
  }

  fun buildKeepAliveNotification(context: Context): Notification {
    val status = synchronized(TaskStatusTracker.LOCK) { TaskStatusTracker.current }
    val tapId = synchronized(TaskStatusTracker.LOCK) { TaskStatusTracker.currentTurnKey }
    val safeId = ForegroundPackage.safeConversationId(tapId?.appConversationId)
    // With no usable conversation id, the notification opens the activity with a fixed request
    // code of 2080 and no data URI.
    val openTarget = if (safeId == null) {
      ResidentTapTarget(null, emptyMap(), 2080, null)
    } else {
      ResidentTapTarget(
        safeId,
        mapOf("phone_use_conversation" to safeId),
        (safeId.hashCode() and 0xffff) + 4096,
        "bririlor://keepalive/open/$safeId",
      )
    }
    // When progress is disabled, residentStatus is null. The generic keep-alive text is then shown
    // and promotion is ruled out.
    val showProgress = NotificationPrefs.get(context).preferences.getBoolean("progressEnabled", true)
    val statusText = TaskStatusResources { context }
    val residentStatus = status.takeIf { showProgress }
    // Idle, or no status, shows the keep-alive text. An unknown phase shows the unknown text. An
    // active phase maps its status key to a label, falling back to the waiting text when the key
    // is null or has no label.
    val content: String = if (residentStatus == null) {
      statusText.text("keepalive_text")
    } else {
      when (residentStatus.phase) {
        "idle" -> statusText.text("keepalive_text")
        "active" -> {
          val statusKey = residentStatus.status
          if (statusKey == null) {
            statusText.text("task_status_waiting_model")
          } else if (statusKey == "subagents") {
            val count = residentStatus.subagents
            if (count != null && count > 0) {
              // The subagent count is passed as the format argument of a localized string. A count
              // of null or zero falls back to the waiting text.
              LocalizedContext.wrap(context).resources.getString(TaskStatusResources.resourceId("task_status_subagents"), count)
            } else {
              statusText.text("task_status_waiting_model")
            }
          } else {
            val textKey = (TaskStatusLabels.labels as Map<*, *>)[statusKey] as String?
            if (textKey == null) statusText.text("task_status_waiting_model") else statusText.text(textKey)
          }
        }
        else -> statusText.text("task_status_unknown")
      }
    }
    val title = statusText.text("keepalive_title")
    val notificationEpoch: Long? = synchronized(TaskStatusTracker.LOCK) { TaskStatusTracker.statusUpdateRealtimeMs }
    val now = SystemClock.elapsedRealtime()
    val sdk = Build.VERSION.SDK_INT
    // Below SDK 36, a comparable value is synthesized as 100000 times the SDK. SDK 35 gives
    // 3500000, which is below the 3600001 threshold checked for promotion.
    val sdkFull = if (sdk >= 36) Build.VERSION.SDK_INT_FULL else 100000 * sdk
    val pillConfigured = if (sdk < 36) {
      false
    } else {
      // Any exception from the promotion check counts as not allowed.
      runCatching { NotificationManagerCompat.from(context).canPostPromotedNotifications() }.getOrDefault(false)
    }
    val channel = context.getSystemService(NotificationManager::class.java)?.getNotificationChannel("bririlor_keep_alive")
    // A missing channel, or one at minimum importance, rules out promotion.
    val importanceOk = channel != null && channel.importance > NotificationManager.IMPORTANCE_MIN
    val chipText: (String) -> String = statusText::text
    val phase = status?.phase ?: "idle"
    val statusKey = status?.status
    // The last status update must be within 60000 ms of elapsed realtime. An update at 100000 read
    // at 170000 is 70000 ms old, so it is stale.
    val promotionFresh = notificationEpoch != null && now - notificationEpoch <= 60000L
    val writeTaskActive = synchronized(TaskStatusTracker.LOCK) { TaskStatusTracker.writeTaskActive }
    // Every condition must hold. The stopping status, a pending write task, or any failed check on
    // platform, channel, preference or freshness gives the non-eligible plan with an empty chip.
    val promotion = if (sdkFull >= 3600001 && phase == "active" && statusKey != null && statusKey != "stopping" &&
      showProgress && promotionFresh && !writeTaskActive && pillConfigured && importanceOk
    ) {
      // All tool and phone statuses share the working chip. Any other status gets the generic
      // progress chip.
      val chipKey = when (statusKey) {
        "toolWeb", "toolRead", "toolOther", "toolWrite", "phone" -> "task_chip_working"
        "replying" -> "task_chip_replying"
        "subagents" -> "task_chip_subtasks"
        "awaitingUser" -> "task_chip_awaiting_user"
        "thinking" -> "task_chip_thinking"
        else -> "task_chip_progress"
      }
      PromotionPlan(true, chipText(chipKey))
    } else {
      PromotionPlan(false, "")
    }
    val currentPhase = status?.phase
    val currentTurnKey = ServiceHolder.getTransport().currentTurnKey()
    // The stop action needs Android S or later, an active phase and a current turn key from the
    // transport. Otherwise no action is added.
    val stopPlan = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || currentPhase != "active" || currentTurnKey == null) {
      null
    } else {
      StopActionPlan(currentTurnKey)
    }
    val stopActionPlans = if (stopPlan != null) listOf(stopPlan) else emptyList()
    // With FLAG_UPDATE_CURRENT, a rebuild updates the extras of a matching existing PendingIntent.
    // FLAG_IMMUTABLE keeps senders from changing the intent.
    val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    val builder = NotificationCompat.Builder(context, "bririlor_keep_alive")
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(content)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setLocalOnly(true)
    val openIntent = Intent(context, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .apply {
        openTarget.dataUri?.let { data = Uri.parse(it) }
        for ((key, value) in openTarget.extras) putExtra(key, value as String?)
      }
    builder.setContentIntent(PendingIntent.getActivity(context, openTarget.requestCode, openIntent, pendingFlags))

    val promoted = promotion.eligible
    // When the notification is not promoted, the short critical text is cleared to an empty
    // string.
    builder.setRequestPromotedOngoing(promoted)
    builder.setShortCriticalText(if (promoted) promotion.chip else "")
    if (promoted) builder.setLocalOnly(true)

    if (promotion.eligible) {
      // The transport's key is the fallback when the tracker has none. If neither has a key, no
      // delete intent is set.
      var dismissKey = synchronized(TaskStatusTracker.LOCK) { TaskStatusTracker.currentTurnKey }
      if (dismissKey == null) dismissKey = ServiceHolder.getTransport().currentTurnKey()
      if (dismissKey != null) {
        val dismissIntent = Intent(context, TaskPromotionDismissReceiver::class.java)
        dismissIntent.action = "com.bririlor.bririlor.action.PROMOTION_DISMISSED"
        // Each key part is URL-encoded so that reserved characters in an id cannot break the query
        // string.
        val conversationId = URLEncoder.encode(dismissKey.appConversationId, "UTF-8")
        val instanceToken = URLEncoder.encode(dismissKey.nativeInstanceToken, "UTF-8")
        val turnUuid = URLEncoder.encode(dismissKey.clientTurnUuid, "UTF-8")
        dismissIntent.data = Uri.parse(
          "bririlor://promotion-dismiss?appConversationId=$conversationId&nativeInstanceToken=$instanceToken&clientTurnUuid=$turnUuid",
        )
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, dismissIntent, pendingFlags))
      }
    }

    for (plan in stopActionPlans) {
      val actionIcon = context.applicationInfo.icon
      val registry = StopActionNonces.registry
      val turnKey = plan.key
      // Reuse the turn's nonce or issue a fresh unique one, keeping at most 64 entries.
      val nonce: String = synchronized(registry.lock) {
        var candidate = registry.noncesByTurn[turnKey]
        if (candidate == null) {
          candidate = registry.generator()
          // The generator is retried until it returns a nonce that is not yet mapped, so two turns
          // never share a nonce.
          while (registry.turnsByNonce.containsKey(candidate)) candidate = registry.generator()
          registry.turnsByNonce[candidate] = turnKey
          registry.noncesByTurn[turnKey] = candidate
          // Eviction removes the first entry in turnsByNonce's iteration order. The reverse
          // mapping is dropped only when it still points at that evicted nonce.
          while (registry.turnsByNonce.size > 64) {
            val iterator = registry.turnsByNonce.entries.iterator()
            val oldest = iterator.next()
            iterator.remove()
            if (registry.noncesByTurn[oldest.value] == oldest.key) registry.noncesByTurn.remove(oldest.value)
          }
        }
        candidate
      }
      val stopIntent = Intent(context, TaskStopActionReceiver::class.java)
        .setAction("com.bririlor.bririlor.TASK_TURN_STOP")
        .setData(Uri.parse("bririlor://task-stop/$nonce"))
      // The request code is fixed at 2049, and the nonce in the data URI is what tells stop
      // intents apart.
      val stopPendingIntent = PendingIntent.getBroadcast(context, 2049, stopIntent, pendingFlags)
      builder.addAction(
        NotificationCompat.Action.Builder(actionIcon, statusText.text("task_stop_action"), stopPendingIntent)
          .setAuthenticationRequired(true)
          .build(),
      )
    }

    // The public version repeats only the title and text, without the content, delete or stop
    // intents, for display on a secure lock screen.
    val publicVersion = NotificationCompat.Builder(context, "bririlor_keep_alive")
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(content)
      .setOngoing(true)
      .setShowWhen(false)
      .build()
    builder.setPublicVersion(publicVersion)
    return builder.build()
  }

  /**
   * Sets the default and maximum bash timeouts in milliseconds, which are two minutes and one
   * hour. The fontconfig file is added only when its template exists.
   */
  fun buildBashEnvironment(runtimeRoot: File): LinkedHashMap<String, String> {
    val environment = LinkedHashMap<String, String>()
    environment["BASH_DEFAULT_TIMEOUT_MS"] = "120000"
    environment["BASH_MAX_TIMEOUT_MS"] = "3600000"
    writeFontconfig(runtimeRoot)?.let { environment["FONTCONFIG_FILE"] = it }
    return environment
  }

  /** Writes [content] to [destination] through a temp file and rename, skipping the write when the hash already matches. */
  fun deployExecutable(content: ByteArray, destination: File, label: String): DigestSpec {
    val expectedHash = sha256Hex(content)
    if (destination.isFile) {
      // An unreadable destination gives a null hash and is rewritten.
      val currentHash = try {
        sha256Hex(destination.readBytes())
      } catch (e: Exception) {
        null
      }
      // The write is skipped only when the hash matches and the file is executable. The third
      // DigestSpec argument is false here and true after a write.
      if (currentHash == expectedHash && destination.canExecute()) {
        return DigestSpec(0, expectedHash, false)
      }
    }
    val parent = destination.parentFile ?: throw IllegalStateException("$label destination has no parent: $destination")
    parent.mkdirs()
    // The temp file is created in the destination's own directory, so the rename does not cross
    // filesystems.
    val temp = File.createTempFile("$label-", ".tmp", parent)
    try {
      FileOutputStream(temp).use { stream ->
        stream.write(content)
        stream.flush()
        // Syncing the descriptor puts the bytes on disk before the rename makes them visible.
        stream.fd.sync()
      }
      // Passing false for ownerOnly makes the file executable for all users, not just the owner.
      temp.setExecutable(true, false)
      if (!temp.renameTo(destination)) {
        throw IllegalStateException("atomic rename failed: $temp -> $destination")
      }
    } catch (t: Throwable) {
      // On any failure, including a failed rename, the temp file is removed and the original error
      // is rethrown.
      temp.delete()
      throw t
    }
    // The file is re-read after the rename, so a destination that changed during deployment fails
    // with a mismatch.
    val deployedHash = sha256Hex(destination.readBytes())
    if (deployedHash != expectedHash) {
      throw IllegalStateException("$label sha256 mismatch after deploy: $deployedHash != $expectedHash")
    }
    return DigestSpec(0, expectedHash, true)
  }

  /**
   * The tag comes from the whole cause chain, the message from the top throwable, and the causes
   * are joined with " -> ". The seen set stops a cyclic chain. For example, an IOException caused
   * by KeyStoreException("x") gives KEYSTORE_UNAVAILABLE and the causes "KeyStoreException: x".
   * With no cause, that field is null.
   */
  @JvmStatic fun describeKeyFailure(failure: Throwable): DeviceKeyError {
    val tag = deviceKeyFailureTag(failure)
    val message = describeThrowable(failure)
    val causes = ArrayList<String>()
    val seen = LinkedHashSet<Throwable>()
    var cause = failure.cause
    while (cause != null && seen.add(cause)) {
      causes.add(describeThrowable(cause))
      cause = cause.cause
    }
    return DeviceKeyError(
      tag,
      message,
      causes.ifEmpty { null }?.joinToString(" -> "),
    )
  }

  /**
   * A null message reads as "no message", so a bare IOException becomes "IOException: no message".
   */
  fun describeThrowable(failure: Throwable): String = "${failure.javaClass.simpleName}: ${failure.message ?: "no message"}"

  /**
   * Creates the home and .ssh directories and an empty known_hosts file. config and .gitconfig are
   * written only when missing, each with its marker line first, which lets linkOrCopy later
   * recognize them as replaceable. Entries under sshDir are then linked to these files.
   */
  fun setupGitAndSsh(sshDir: File, runtimeRoot: File) {
    sshDir.mkdirs()
    val home = File(runtimeRoot, "rootfs/root").apply { mkdirs() }
    val dotSsh = File(home, ".ssh").apply { mkdirs() }
    val knownHosts = File(dotSsh, "known_hosts")
    if (!knownHosts.exists()) knownHosts.createNewFile()
    val sshConfig = File(dotSsh, "config")
    if (!sshConfig.exists()) {
      sshConfig.writeText("${SshGitConfig.FRAGMENT_MARKER}\n${SshGitConfig.SSH_CONFIG_BODY}")
    }
    linkOrCopy(File(sshDir, ".ssh"), dotSsh)
    val gitconfig = File(home, ".gitconfig")
    if (!gitconfig.exists()) {
      gitconfig.parentFile?.mkdirs()
      gitconfig.writeText("${SshGitConfig.GITCONFIG_MARKER}\n${SshGitConfig.GITCONFIG_BODY}")
    }
    linkOrCopy(File(sshDir, ".gitconfig"), gitconfig)
  }

  /**
   * Returns null when the template is missing or any step throws. The placeholder is replaced with
   * the absolute runtime root. The output is rewritten only when its content differs, so repeated
   * calls leave an unchanged file alone.
   */
  fun writeFontconfig(runtimeRoot: File): String? = runCatching {
    val template = File(runtimeRoot, "rootfs/opt/keva/fontconfig/fonts.conf.in")
    if (!template.isFile) return null
    val rendered = template.readText(Charsets.UTF_8).replace("@RUNTIME_ROOT@", runtimeRoot.absolutePath)
    File(runtimeRoot, "tmp/fontconfig").mkdirs()
    val output = File(runtimeRoot, "tmp/fontconfig/fonts.conf")
    if (!output.isFile || output.readText(Charsets.UTF_8) != rendered) output.writeText(rendered)
    File(runtimeRoot, "tmp/fontconfig-cache").mkdirs()
    output.absolutePath
  }.getOrNull()

  /**
   * Only VirtualMachineError, such as OutOfMemoryError, and ThreadDeath count as fatal.
   */
  @JvmStatic fun isFatalError(t: Throwable): Boolean =
    t is VirtualMachineError || t is ThreadDeath

  /**
   * The bytes are stored big-endian as unsigned values and serve as the exclusive upper bound in
   * checkEcPoint.
   */
  val p256Order = intArrayOf(
    0xff, 0xff, 0xff, 0xff, 0x00, 0x00, 0x00, 0x00,
    0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff,
    0xbc, 0xe6, 0xfa, 0xad, 0xa7, 0x17, 0x9e, 0x84,
    0xf3, 0xb9, 0xca, 0xc2, 0xfc, 0x63, 0x25, 0x51,
  ).map { it.toByte() }.toByteArray()

  /** Copies a DER integer into a 32-byte slot and requires it to be non-zero and below the P-256 order. */
  fun checkEcPoint(der: ByteArray, pointStart: Int, pointEnd: Int, coordinate: ByteArray, coordinateOffset: Int) {
    var cursor = pointStart
    require(pointEnd > cursor)
    // A leading zero is allowed only when the next byte has its high bit set, which is minimal DER
    // for a positive value. Without a leading zero, the first byte must be below 0x80.
    when (der[cursor].toInt() and 0xFF) {
      0 -> { require(++cursor < pointEnd && (der[cursor].toInt() and 0xFF) >= 0x80) }
      else -> require((der[cursor].toInt() and 0xFF) < 0x80)
    }
    // After the padding byte is dropped, the value must fill 1 to 32 bytes.
    val coordinateLength = pointEnd - cursor
    require(coordinateLength in 1..32)
    val paddedEnd = coordinateOffset + 32
    // The value is right-aligned in the slot. For example, a 31-byte value with coordinateOffset
    // 32 gives paddedEnd 64 and paddedStart 33.
    val paddedStart = paddedEnd - coordinateLength
    for (index in cursor..<pointEnd) coordinate[paddedStart + index - cursor] = der[index]
    // An all-zero slot is rejected.
    require(coordinate.copyOfRange(coordinateOffset, paddedEnd).any { it.toInt() != 0 })
    // The first differing byte decides a big-endian comparison. A value equal to the order has no
    // differing byte, so it is rejected along with larger values.
    val differing = (0..31).firstOrNull { coordinate[coordinateOffset + it].toInt().and(0xFF).compareTo(p256Order[it].toInt().and(0xFF)) != 0 }
    require(differing != null && coordinate[coordinateOffset + differing].toInt().and(0xFF).compareTo(p256Order[differing].toInt().and(0xFF)) < 0)
  }

  /** Requires a DER SubjectPublicKeyInfo for an uncompressed P-256 key. */
  fun validateEcPublicKey(keyBytes: ByteArray) {
    // The outer SEQUENCE must span the whole input, and the AlgorithmIdentifier must hold exactly
    // the two expected OIDs, with the curve OID ending it. The BIT STRING must end the outer
    // SEQUENCE.
    val outer = keyBytes.readTlv(0)
    require(outer.tag == 0x30 && outer.next == keyBytes.size)
    val algorithm = keyBytes.readTlv(outer.start)
    require(algorithm.tag == 0x30)
    val oid = keyBytes.readTlv(algorithm.start)
    require(oid.tag == 0x06 && keyBytes.copyOfRange(oid.start, oid.end).contentEquals(ecPublicKeyOid))
    val curve = keyBytes.readTlv(oid.next)
    require(curve.tag == 0x06 && curve.next == algorithm.end && keyBytes.copyOfRange(curve.start, curve.end).contentEquals(prime256v1Oid))
    val bitString = keyBytes.readTlv(algorithm.next)
    require(bitString.tag == 0x03 && bitString.next == outer.end)
    // The 66 content bytes are an unused-bits byte of zero, the 0x04 uncompressed-point marker and
    // the 64 coordinate bytes.
    require(bitString.end - bitString.start == 66 && (keyBytes[bitString.start].toInt() and 0xFF) == 0 && (keyBytes[bitString.start + 1].toInt() and 0xFF) == 4)
  }

  /** Reads the DER tag and length at [offset]. */
  fun ByteArray.readTlv(offset: Int): TlvField {
    require(offset < size)
    val tag = this[offset].toInt() and 0xFF
    var cursor = offset + 1
    require(cursor < size)
    var length = this[cursor++].toInt() and 0xFF
    if (this[offset + 1].toInt() and 0x80 != 0) {
      val lengthBytes = this[offset + 1].toInt() and 0x7F
      require(lengthBytes in 1..4 && cursor + lengthBytes <= size && (this[cursor].toInt() and 0xFF) != 0)
      var encoded = 0L
      repeat(lengthBytes) { encoded = (encoded shl 8) or (this[cursor + it].toLong() and 0xFF) }
      require(encoded in 128..Int.MAX_VALUE.toLong())
      length = encoded.toInt()
      cursor += lengthBytes
    }
    // The value must fit in the remaining bytes, so every returned field lies inside the array.
    require(length <= size - cursor)
    return TlvField(tag, cursor, cursor + length, cursor + length)
  }

  /**
   * The action runs inside runGuarded with a no-op failure handler, so its failures are recorded
   * on the main thread. A false return from the poster is recorded as post_rejected. Exceptions
   * from the posting itself are recorded, or rethrown when fatal.
   */
  @JvmStatic fun postToMain(label: String, action: () -> Any?) {
    try {
      if (!mainThreadPoster(Runnable { runGuarded(label, {}, action) })) {
        DiagnosticsRecorder.recordFailure("post_rejected", IllegalStateException("main looper rejected the post: $label"))
        return
      }
    } catch (t: Throwable) {
      if (isFatalError(t)) {
        DiagnosticsRecorder.recordFatal(t, label, null)
        throw t
      }
      DiagnosticsRecorder.recordFailure(label, t)
    }
  }

  /**
   * A null sink posts nothing. Otherwise success is invoked on the main thread.
   */
  fun postIfNotNull(topicLabel: String, sink: EventSink?, payload: Serializable?) {
    sink ?: return
    postToMain(topicLabel) { sink.success(payload) }
  }

  /**
   * The refresh runs on the calling thread, and any non-fatal failure is recorded and swallowed.
   */
  fun scheduleKeepAliveRefresh(context: Context) {
    runGuarded("keepalive_refresh", {}) {
      BririlorKeepAliveService.refreshNotification(context)
    }
  }

  /**
   * The certifi bundle is preferred, with the system bundle path as the fallback. Each CaBundles
   * field is null when its file is missing.
   */
  fun findCaBundle(runtimeRoot: File): CaBundles =
    File(runtimeRoot, "rootfs/usr/local/python3.11/lib/python3.11/site-packages/certifi/cacert.pem")
      .let { pkgBundle ->
        val bundle = if (pkgBundle.exists()) pkgBundle else File(runtimeRoot, "rootfs/etc/ssl/certs/ca-certificates.crt")
        CaBundles(8, if (pkgBundle.exists()) pkgBundle else null, if (bundle.exists()) bundle else null)
      }

  /** Runs [action], logging failures under [tag] and passing non-fatal ones to [onFailure]; fatal errors are rethrown. */
  @JvmStatic fun runGuarded(tag: String, onFailure: (Throwable) -> Any?, action: () -> Any?) {
    try {
      action()
    } catch (t: Throwable) {
      if (isFatalError(t)) {
        DiagnosticsRecorder.recordFatal(t, tag, null)
        throw t
      }
      DiagnosticsRecorder.recordFailure(tag, t)
      // A non-fatal failure inside onFailure is recorded under the same tag, so only fatal errors
      // escape runGuarded.
      try {
        onFailure(t)
      } catch (handlerFailure: Throwable) {
        if (isFatalError(handlerFailure)) {
          DiagnosticsRecorder.recordFatal(handlerFailure, tag, null)
          throw handlerFailure
        }
        DiagnosticsRecorder.recordFailure(tag, handlerFailure)
      }
    }
  }

  /**
   * Produces 64 lowercase hex characters.
   */
  fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * StateFailure is checked only on the top-level throwable. Down the chain, the first keystore,
   * crypto, I/O or deploy-state type found gives KEYSTORE_UNAVAILABLE, and the seen set stops the
   * walk on a cycle.
   */
  private fun deviceKeyFailureTag(failure: Throwable): String {
    if (failure is StateFailure) return "DEVICE_KEY_SELF_CHECK_FAILED"
    val seen = LinkedHashSet<Throwable>()
    var candidate: Throwable? = failure
    while (candidate != null && seen.add(candidate)) {
      if (candidate is DeployStateException || candidate is IOException || candidate is KeyStoreException ||
        candidate is NoSuchAlgorithmException || candidate is InvalidAlgorithmParameterException ||
        candidate is UnrecoverableEntryException || candidate is UnrecoverableKeyException ||
        candidate is ProviderException || candidate is CertificateException
      ) {
        return "KEYSTORE_UNAVAILABLE"
      }
      candidate = candidate.cause
    }
    return "DEVICE_KEY_UNEXPECTED"
  }

  /** Replaces [link] with a symlink to [target], falling back to a copy; only empty or app-managed files are replaced. */
  fun linkOrCopy(link: File, target: File) {
    if (!target.exists()) return
    if (link.exists()) {
      // If canonicalization fails, the absolute paths are compared instead.
      val sameFile = try {
        link.canonicalFile == target.canonicalFile
      } catch (e: Exception) {
        link.absolutePath == target.absolutePath
      }
      if (sameFile) return
      // A non-empty directory is never replaced.
      if (link.isDirectory && link.list()?.isEmpty() == false) return
      // A non-empty file is replaced only when it contains one of the marker lines. An empty file
      // is always replaced.
      if (link.isFile && link.length() > 0L) {
        val trustedManagedFile = try {
          val content = link.readText(Charsets.UTF_8)
          content.contains(SshGitConfig.FRAGMENT_MARKER) || content.contains(SshGitConfig.GITCONFIG_MARKER)
        } catch (e: Exception) {
          false
        }
        if (!trustedManagedFile) return
      }
      val removed = try {
        if (link.isDirectory) link.deleteRecursively() else link.delete()
      } catch (e: Exception) {
        false
      }
      if (!removed) return
    }
    // The NIO symlink is tried first, then Os.symlink, then a copy. The copy never overwrites, so
    // an existing file at the link path is kept.
    try {
      Files.createSymbolicLink(link.toPath(), target.toPath())
    } catch (t: Throwable) {
      try {
        Os.symlink(target.absolutePath, link.absolutePath)
      } catch (symlinkFailure: Throwable) {
        try {
          if (target.isDirectory) {
            target.copyRecursively(link, overwrite = false)
          } else {
            link.parentFile?.mkdirs()
            target.copyTo(link, overwrite = false)
          }
        } catch (e: Exception) {
          // Best effort: leave the link missing if copying fails too.
        }
      }
    }
  }

  /**
   * The marker lines are written as the first line of each generated file, and linkOrCopy searches
   * for them.
   */
  private object SshGitConfig {
    const val FRAGMENT_MARKER = "# bririlor-managed sshconfig v1"
    const val GITCONFIG_MARKER = "# bririlor-managed gitconfig v1"
    const val SSH_CONFIG_BODY = "Host github.com\n\tHostName github.com\n\tUser git\n\tIdentityFile ~/.ssh/id_bririlor\n\tIdentitiesOnly yes\n\tUserKnownHostsFile ~/.ssh/known_hosts\n\tStrictHostKeyChecking accept-new\n\tBatchMode yes\n"
    const val GITCONFIG_BODY = "[http]\n\tversion = HTTP/1.1\n[url \"git@github.com:\"]\n\tinsteadOf = https://github.com/\n[user]\n\tname = runtime-bot\n\temail = runtime-bot@users.noreply.github.com\n[init]\n\tdefaultBranch = main\n"
  }

  /**
   * These are OID content bytes without tag or length, compared directly against the value range
   * that readTlv returns.
   */
  val ecPublicKeyOid = byteArrayOf(
    0x2A.toByte(), 0x86.toByte(), 0x48.toByte(), 0xCE.toByte(),
    0x3D.toByte(), 0x02.toByte(), 0x01.toByte(),
  )
  val prime256v1Oid = byteArrayOf(
    0x2A.toByte(), 0x86.toByte(), 0x48.toByte(), 0xCE.toByte(),
    0x3D.toByte(), 0x03.toByte(), 0x01.toByte(), 0x07.toByte(),
  )
}

// The task status, its strings, the recorder and the key parser's fields under the names the
// notification and key code above use.
private val TaskStatusTracker.LOCK get() = lock
private val TaskStatusTracker.current get() = currentStatus
private val TaskStatusTracker.currentTurnKey get() = currentKey
private val TaskStatusTracker.statusUpdateRealtimeMs get() = lastUpdateElapsed
private val TaskStatusTracker.writeTaskActive get() = alertPending
private fun TaskStatusResources.text(resName: String): String = getString(resName)
private typealias LocalizedContext = LocaleContextWrapper
private fun LocaleContextWrapper.wrap(base: Context): Context = wrapContext(base)
private fun TaskStatusResources.Companion.resourceId(name: String): Int = getResourceId(name)
private fun DiagnosticsRecorder.recordFailure(tag: String, throwable: Throwable) = recordCaught(tag, throwable)
private fun DiagnosticsRecorder.recordFatal(throwable: Throwable, tag: String, thread: String?) = recordCrash(throwable, tag, thread)
private fun ServiceHolder.getTransport() = transport
private fun app.task.TurnRegistry.currentTurnKey() = latestKey()
/**
 * start and end bound the value bytes of a field read by readTlv.
 */
private val TlvField.start: Int get() = valueStart
private val TlvField.end: Int get() = valueEnd
